/*
 * Plays one stream full screen, taking its URL and channel name from the intent extras, and keeps
 * it running with minimal user input. Player events from the listener, together with a watchdog
 * that runs once a second between onResume and onPause, detect long buffering, a frozen position,
 * end or idle after playback, and errors. It recovers in one of three ways: triggerReconnect
 * rebuilds the source, recoverToLiveEdge reloads the media item, and for short HLS windows
 * maybeHlsReanchor seeks to the default position. Timing fields hold elapsedRealtime values, and 0
 * means "not set". onStop releases the player and clears every handler callback, and onStart
 * builds the player again.
 */
package tv.zenvilio.litriptv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerFullscreenActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView

    private var player: ExoPlayer? = null

    private var streamUrl: String = ""
    private var channelName: String = ""

    /**
     * Every runnable here goes through this one main-looper handler: the controller auto-hide, the
     * watchdog, the label tick and the reconnect-flag reset. That is why a single
     * removeCallbacksAndMessages(null) in onStop cancels them all.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A new triggerReconnect is ignored for 7 s after the last one. The watchdog reconnects after
     * 10 s of continuous buffering, and judges a frozen position over a 12 s span.
     */
    private val minReconnectGapMs = 7_000L
    private val bufferingHardMs = 10_000L
    private val stuckHardMs = 12_000L

    /**
     * Separates IDLE before the first READY or playing state, which is ignored, from IDLE after
     * playback, which reconnects.
     */
    private var everReadyOrPlaying = false

    private var bufferingSince: Long = 0L
    private var lastPos: Long = 0L
    private var lastPosElapsed: Long = 0L
    private var reconnectAttempt: Int = 0

    private var reconnecting: Boolean = false
    private var lastReconnectElapsed: Long = 0L

    /**
     * Stays null until startPlaybackFresh runs, and triggerReconnect returns early while it is
     * null.
     */
    private var lastMediaItem: MediaItem? = null
    private var lastWasHls: Boolean = false
    private var lastSoftSeekElapsed: Long = 0L
    private var lastAnchorSeekElapsed: Long = 0L
    private var lastWindowDurMs: Long = -1L
    private var lastAnchorMs: Long = -1L
    private var lastMicroRewindElapsed: Long = 0L

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    // Keeps the earliest start, so repeated BUFFERING callbacks do not restart the
                    // timer.
                    if (bufferingSince == 0L) bufferingSince = SystemClock.elapsedRealtime()
                }

                Player.STATE_ENDED -> triggerReconnect("ended")

                Player.STATE_IDLE -> if (everReadyOrPlaying) triggerReconnect("idle_after_play")

                Player.STATE_READY -> {
                    val nowRdy = SystemClock.elapsedRealtime()
                    val since = bufferingSince

                    if (since != 0L) {
                        val bufMs = nowRdy - since
                        // Short stalls count as micro stalls. Example: BUFFERING at 10_000 and
                        // READY at 10_400 give 400, which is counted; a gap of 1_200 is not.
                        if (bufMs in 120..950) {
                            registerMicroStall(bufMs)

                            val dur = player?.duration ?: C.TIME_UNSET
                            if (isFiniteWindow(dur) && streamUrl.isNotBlank() && isHlsUrl(streamUrl)) {
                                StreamPlayerFactory.updateObservedWindow(streamUrl, dur)
                            }
                        }
                    }

                    // Reaching READY clears the reconnect state, so after this only the 7 s gap
                    // limits the next reconnect.
                    bufferingSince = 0L
                    everReadyOrPlaying = true
                    reconnecting = false
                    reconnectAttempt = 0
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                everReadyOrPlaying = true
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Falling behind the live window reloads the item through the 8 s throttled path
            // instead of doing a full reconnect.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                recoverToLiveEdge("behind_live_window")
                return
            }
            triggerReconnect("error:${error.errorCodeName}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_fullscreen)

        playerView = findViewById(R.id.playerViewFs)

        playerView.useController = true
        playerView.controllerAutoShow = false
        playerView.controllerHideOnTouch = true
        playerView.controllerShowTimeoutMs = 1500
        // The controller shows briefly on open and hides after 1.5 s.
        playerView.showController()
        scheduleHideController()

        try {
            // Any throw here is swallowed, so the activity still opens without this listener.
            playerView.setControllerVisibilityListener(object : PlayerView.ControllerVisibilityListener {
                override fun onVisibilityChanged(visibility: Int) {
                    // Assim que o controller “aparece”, agenda o auto-hide
                    if (visibility == View.VISIBLE) {
                        scheduleHideController()
                    }
                }
            })
        } catch (_: Throwable) {
        }


        try {
            playerView.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
        } catch (_: Throwable) {
        }
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true
        playerView.requestFocus()
        // Only ACTION_UP is handled; key-down events return false and pass on.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    toggleController()
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    true
                }
                else -> false
            }
        }

        // Missing extras become empty strings. A blank URL makes startPlaybackFresh,
        // triggerReconnect and the watchdog do nothing.
        streamUrl = intent.getStringExtra(IptvActivity.EXTRA_STREAM_URL).orEmpty()
        channelName = intent.getStringExtra(IptvActivity.EXTRA_CHANNEL_NAME).orEmpty()

        // ensurePlayer must run first, because startPlaybackFresh returns while player is null.
        ensurePlayer()
        startPlaybackFresh()
        startLiveUiLabels()
    }

    private fun toggleController() {
        try {
            if (playerView.isControllerFullyVisible) {
                playerView.hideController()
            } else {
                playerView.showController()
                scheduleHideController()
            }
        } catch (_: Throwable) {
            // se algo bizarro acontecer, não deixe crashar
            try { playerView.showController() } catch (_: Throwable) {}
        }
    }

    private val hideControllerRunnable = Runnable {
        try {
            playerView.hideController()
        } catch (_: Throwable) { }
    }

    /**
     * Removing the callback first means repeated calls restart the countdown instead of stacking
     * hides.
     */
    private fun scheduleHideController(delayMs: Long = 1500L) {
        handler.removeCallbacks(hideControllerRunnable)
        handler.postDelayed(hideControllerRunnable, delayMs)
    }

    private fun ensurePlayer() {
        // Returns at once if a player exists; otherwise it builds one and resets all per-player
        // counters and flags.
        if (player != null) return

        val p = StreamPlayerFactory.buildPlayerForUrl(this, streamUrl)
        p.addListener(listener)

        playerView.player = p
        player = p

        bufferingSince = 0L
        lastPos = 0L
        lastPosElapsed = 0L
        reconnectAttempt = 0
        reconnecting = false
        lastReconnectElapsed = 0L
        lastSoftSeekElapsed = 0L
        everReadyOrPlaying = false

        lastMediaItem = null
        lastWasHls = false
    }

    private fun startPlaybackFresh() {
        val p = player ?: return
        if (streamUrl.isBlank()) return

        // Clears the anchor bookkeeping. HLS URLs go through the factory's media source and others
        // through a plain item; in both, true resets the position.
        lastWindowDurMs = -1L
        lastAnchorMs = -1L
        lastMicroRewindElapsed = 0L

        val mi = StreamPlayerFactory.buildMediaItem(streamUrl)
        lastMediaItem = mi
        lastWasHls = StreamPlayerFactory.isProbablyHls(streamUrl)

        if (lastWasHls) {
            val factory = StreamPlayerFactory.buildHlsMediaSourceFactory()
            val source = factory.createMediaSource(mi)
            p.setMediaSource(source, true)
        } else {
            p.setMediaItem(mi, true)
        }

        p.prepare()
        p.playWhenReady = true
    }

    private val watchdogLoop = object : Runnable {
        override fun run() {
            // Checking the flag lets stopWatchdog end a run that is already queued.
            if (!watchdogRunning) return

            val p = player
            // With no player or no URL it keeps polling without checking anything.
            if (p == null || streamUrl.isBlank()) {
                handler.postDelayed(this, 1000L)
                return
            }

            val now = SystemClock.elapsedRealtime()

            // 1) Buffering travado
            if (p.playbackState == Player.STATE_BUFFERING) {
                if (bufferingSince == 0L) bufferingSince = now
                val bufMs = now - bufferingSince

                // Example: buffering since 50_000 and now 60_000 gives 10_000, which meets the
                // limit and triggers a reconnect. The timestamp is started here if the listener
                // did not set it.
                if (bufMs >= bufferingHardMs) {
                    triggerReconnect("buffering>${bufMs}ms")
                }
            } else {
                bufferingSince = 0L
            }

            // 2) Position parada (travamento “congelado”)
            val shouldAdvance = (p.playbackState == Player.STATE_READY) && (p.playWhenReady || p.isPlaying)
            if (shouldAdvance) {
                val pos = p.currentPosition

                if (lastPosElapsed == 0L) {
                    lastPosElapsed = now
                    lastPos = pos
                } else {
                    val dt = now - lastPosElapsed

                    // Example: sampled at position 30_000 at t=100_000; at t=112_000 the position
                    // is 30_200, so delta 200 < 300 triggers a reconnect. Either way the sample
                    // restarts, giving one check per 12 s span.
                    if (dt >= stuckHardMs) {
                        val delta = pos - lastPos
                        if (delta < 300L) {
                            triggerReconnect("stuck:${delta}ms/${dt}ms")
                        }
                        lastPosElapsed = now
                        lastPos = pos
                    }
                }
            } else {
                lastPosElapsed = 0L
                lastPos = 0L
            }

            // 3) Re-ancora no FIM REAL
            maybeHlsReanchor("watchdog")

            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Durations from 20 s to 5 min inclusive count as a finite sliding window; other durations,
     * and TIME_UNSET, do not.
     */
    private fun isFiniteWindow(dur: Long): Boolean {
        return dur != C.TIME_UNSET && dur in 20_000L..300_000L
    }

    private fun isHlsUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains(".m3u8") || u.contains("m3u")
    }

    private var stallCountInWindow = 0
    private var stallWindowStartElapsed = 0L
    private var lastSlackBumpElapsed = 0L

    /**
     * Counts micro stalls in a 30 s window. The third stall inside a window, at most once per 30
     * s, calls bumpSlack and reloads. Example: stalls 0, 10 and 20 s after the window starts
     * trigger on the third; a stall 31 s after the start opens a new window with a count of 1.
     */
    private fun registerMicroStall(bufMs: Long) {
        if (streamUrl.isBlank()) return

        val now = SystemClock.elapsedRealtime()

        if (stallWindowStartElapsed == 0L || (now - stallWindowStartElapsed) > 30_000L) {
            stallWindowStartElapsed = now
            stallCountInWindow = 0
        }

        stallCountInWindow++

        if (stallCountInWindow >= 3 && (now - lastSlackBumpElapsed) > 30_000L) {
            lastSlackBumpElapsed = now
            StreamPlayerFactory.bumpSlack("micro_stall_fs")
            recoverToLiveEdge("micro_stall_slack")
        }
    }

    private fun recoverToLiveEdge(reason: String) {
        val p = player ?: return
        val now = SystemClock.elapsedRealtime()
        // Throttled to once per 8 s. Unlike startPlaybackFresh, this path always uses
        // setMediaItem, even for HLS, and swallows any exception.
        if (now - lastSoftSeekElapsed < 8_000L) return
        lastSoftSeekElapsed = now

        val mi = StreamPlayerFactory.buildMediaItem(streamUrl)
        try {
            p.setMediaItem(mi, true)
            p.prepare()
            p.playWhenReady = true
        } catch (_: Throwable) {
        }
    }

    private fun maybeHlsReanchor(reason: String) {
        val p = player ?: return
        // Applies only to HLS-looking URLs with a finite window, at most once per 8 s.
        if (!isHlsUrl(streamUrl)) return

        val dur = p.duration
        if (!isFiniteWindow(dur)) return

        val now = SystemClock.elapsedRealtime()
        if (now - lastAnchorSeekElapsed < 8_000L) return

        val pos = p.currentPosition
        val buf = p.bufferedPosition

        // Example: dur 60_000 and pos 58_700 give toEnd 1_300, which is at most 1_500, so a
        // re-anchor is needed. With pos 30_000 and buf 30_700, only 700 ms are buffered ahead,
        // which triggers it as well; a buffer loaded to the window's end does not.
        val toEnd = dur - pos
        val bufToEnd = buf - pos

        // Só reancora se estiver colado no FIM REAL ou sem buffer à frente
        val needs = (toEnd <= 1_500L) || (bufToEnd <= 800L)
        if (!needs) return

        lastAnchorSeekElapsed = now
        try {
            // For a live window the default position lies near the live edge, so this jumps
            // forward rather than rebuilding the source.
            p.seekToDefaultPosition()
        } catch (_: Throwable) {
        }
    }

    private fun microRewindIfNeeded(currentPos: Long) {
        maybeHlsReanchor("near_end")
    }

    /**
     * Example: after a reconnect at t=20_000, a call at 25_000 is dropped because 5_000 < 7_000. A
     * call at 27_000 goes ahead once the reconnecting flag has cleared.
     */
    private fun triggerReconnect(reason: String) {
        val p = player ?: return
        val mi = lastMediaItem ?: return
        if (streamUrl.isBlank()) return

        lastWindowDurMs = -1L
        lastAnchorMs = -1L
        lastMicroRewindElapsed = 0L

        val now = SystemClock.elapsedRealtime()
        if (reconnecting) return
        if (now - lastReconnectElapsed < minReconnectGapMs) return

        reconnecting = true
        lastReconnectElapsed = now

        // Resets the watchdog samples, so the fresh load is not judged against timings from the
        // old one.
        reconnectAttempt++
        bufferingSince = 0L
        lastPosElapsed = 0L
        lastPos = 0L

        try {
            // stop() comes before the source is set again with the position reset, and prepare
            // restarts loading. Failures are swallowed.
            p.stop()

            if (lastWasHls) {
                val factory = StreamPlayerFactory.buildHlsMediaSourceFactory()
                val source = factory.createMediaSource(mi)
                p.setMediaSource(source, true)
            } else {
                p.setMediaItem(mi, true)
            }

            p.prepare()
            p.playWhenReady = true
        } catch (_: Throwable) {
        }

        // Clears the flag after 1.5 s, or sooner when READY arrives. If onStop cancels this reset,
        // ensurePlayer clears the flag on the next build.
        handler.postDelayed({ reconnecting = false }, 1500L)
    }

    private var watchdogRunning = false

    /**
     * The guard keeps onResume from starting a second loop; onPause stops it.
     */
    private fun startWatchdog() {
        if (watchdogRunning) return
        watchdogRunning = true
        handler.post(watchdogLoop)
    }

    private fun stopWatchdog() {
        watchdogRunning = false
        handler.removeCallbacks(watchdogLoop)
    }

    /**
     * onStart also runs right after onCreate. There the player already exists, so the build is
     * skipped, and liveUiRunning stops a second label loop.
     */
    override fun onStart() {
        super.onStart()
        // onStop() released the player: coming back builds it again and restarts the labels.
        if (player == null) {
            ensurePlayer()
            startPlaybackFresh()
        }
        startLiveUiLabels()
    }

    override fun onResume() {
        super.onResume()
        startWatchdog()
    }

    override fun onPause() {
        super.onPause()
        stopWatchdog()
    }

    /**
     * Loops stop first and every pending callback is dropped. Then the listener is detached and
     * the player released; setting player to null makes onStart build a new one.
     */
    override fun onStop() {
        super.onStop()
        stopWatchdog()
        stopLiveUiLabels()
        handler.removeCallbacksAndMessages(null)
        try {
            player?.removeListener(listener)
        } catch (_: Throwable) {
        }
        try {
            player?.release()
        } catch (_: Throwable) {
        }
        player = null
    }

    private var liveUiRunning = false

    /**
     * The position and duration views are looked up once per start, and either may be null. The
     * tick repeats every 500 ms and stops when stopLiveUiLabels clears the flag.
     */
    private fun startLiveUiLabels() {
        if (liveUiRunning) return
        liveUiRunning = true

        val posView: TextView? = try {
            playerView.findViewById(androidx.media3.ui.R.id.exo_position)
        } catch (_: Throwable) {
            null
        }

        val durView: TextView? = try {
            playerView.findViewById(androidx.media3.ui.R.id.exo_duration)
        } catch (_: Throwable) {
            null
        }

        val tick = object : Runnable {
            override fun run() {
                if (!liveUiRunning) return

                val p = player
                if (p != null) {
                    // A stream counts as live when the current item is live or its duration is
                    // unknown.
                    val isLive = p.isCurrentMediaItemLive || p.duration == C.TIME_UNSET

                    if (isLive) {
                        durView?.text = "LIVE"

                        val offMs = try {
                            p.currentLiveOffset
                        } catch (_: Throwable) {
                            C.TIME_UNSET
                        }

                        if (offMs != C.TIME_UNSET) {
                            // Integer division truncates: an offset of 12_345 ms shows "-12s".
                            val seconds = offMs / 1000
                            posView?.text = "-${seconds}s"
                        }
                    }
                }

                handler.postDelayed(this, 500L)
            }
        }

        handler.post(tick)
    }

    private fun stopLiveUiLabels() {
        liveUiRunning = false
    }

}
