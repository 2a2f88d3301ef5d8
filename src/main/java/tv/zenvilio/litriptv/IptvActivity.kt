/*
 * Shows an IPTV channel browser for TV: a group list, a channel list with search, an inline
 * ExoPlayer preview and a NOW/NEXT EPG panel. onCreate wires the views and calls loadM3uFromUrl,
 * which fills allChannels and viewChannels; a group choice then goes through
 * renderChannelsForGroup and applySearchFilter into channelAdapter. Focusing a channel waits 300
 * ms, then playChannel reuses or rebuilds the player through ensurePlayerForUrl and refreshes the
 * EPG. A one-second watchdog and the player listener share the timing fields and call tryReconnect
 * or recoverToLiveEdge. onStop releases the player and onStart retunes the last channel.
 */
package tv.zenvilio.litriptv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps browsing, playback and EPG state in fields shared by the UI callbacks, the player listener
 * and the loops posted on mainHandler, which run on the main looper.
 */
class IptvActivity : AppCompatActivity() {

    /**
     * Intent extra keys: onCreate reads EXTRA_M3U_URL and EXTRA_LIST_NAME, and the stream, name
     * and tvg keys are written when PlayerFullscreenActivity is launched.
     */
    companion object {
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_M3U_URL = "m3u_url"
        const val EXTRA_LIST_NAME = "list_name"
        const val EXTRA_TVG_ID = "tvg_id"
        const val EXTRA_TVG_NAME = "tvg_name"
    }

    // UI
    private lateinit var rvGroups: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var playerView: PlayerView
    private lateinit var tvHeader: TextView
    private lateinit var tvEpgChannel: TextView
    /**
     * Shared status line: EPG loading, list loading, channel counts, reconnect progress and live
     * re-anchoring all write here, so the last writer wins.
     */
    internal lateinit var tvEpgStatus: TextView
    private lateinit var tvNow: TextView
    private lateinit var tvNext: TextView
        // === Marquee NOW/NEXT (auto-scroll vertical) ===
        private lateinit var svNow: ScrollView
        private lateinit var svNext: ScrollView
        /**
         * Each slot holds the running scroll loop so it can be removed from mainHandler before a
         * new one starts; null means no loop is scheduled.
         */
        private var nowScrollRunnable: Runnable? = null
        private var nextScrollRunnable: Runnable? = null

    // ✅ Buscador (overlay)
    private lateinit var ivSearch: ImageView
    private lateinit var epgPanel: View
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageButton
    /**
     * Trimmed search text, kept across group changes so a typed filter stays applied to the next
     * group.
     */
    private var currentQuery: String = ""
    /**
     * Sorted channels of the selected group before search filtering; applySearchFilter filters
     * from this list each time, never from its own previous result.
     */
    private var currentGroupBase: List<IptvChannel> = emptyList() // canales del grupo (sin filtro)

    private lateinit var groupAdapter: GroupAdapter
    internal lateinit var channelAdapter: ChannelAdapter

    /**
     * Null until the first tune and again after onStop; every player-dependent method returns
     * early on null.
     */
    private var player: ExoPlayer? = null
    /**
     * Whether the current player was built for an HLS URL; ensurePlayerForUrl rebuilds the player
     * when the next URL's kind differs.
     */
    private var playerBuiltForHls = false

        // Datos
        private var allChannels: List<IptvChannel> = emptyList()      // ✅ base según modo (WORLD o ES)
        /**
         * The list that groups and channels are built from; viewGroupNames and
         * renderChannelsForGroup both read it, so it must be set before either runs.
         */
        internal var viewChannels: List<IptvChannel> = emptyList()      // ✅ la lista que se pinta y navega (groups + channels)

    private var currentGroup: String = "Todos"
    private var lastTunedChannelName: String = ""
    /**
     * A blank value means nothing is tuned: the watchdog, micro-stall counting, tryReconnect and
     * recoverToLiveEdge all return early on it, and onStart uses it to find the channel to retune.
     */
    private var lastTunedStreamUrl: String = ""
    private var lastTunedGroup: String = ""
        /**
         * "ES" (any case in loadM3uFromUrl) makes the group catalogs load before the views are
         * built; any other value, including the default, takes the world path.
         */
        internal var mode: String = "WORLD" // ✅ WORLD o ES

    // Logos
    private lateinit var logosRepo: LogosRepository

    // ✅ Grupos normalizados (ES)
    internal lateinit var groupsRepo: GroupsEsRepository

    // Estado EPG
        internal var epgRepo: EpgRepository? = null
    /**
     * Set once by the startup EPG coroutine; until it is true, updateEpgFor shows the loading text
     * instead of querying the repository.
     */
    private var epgReady = false
    /**
     * The debounced tune from onChannelFocused; kept so the next focus change can cancel it.
     */
    private var pendingFocusRunnable: Runnable? = null
    /**
     * lastFocusedChannel follows list focus, while currentEpgChannel is the channel last passed to
     * updateEpgFor; the EPG fullscreen prefers the latter.
     */
    internal var lastFocusedChannel: IptvChannel? = null
    private var currentEpgChannel: IptvChannel? = null

    // Handler global
    private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Counts short stalls in a 30 s window; on the third stall in a window, and at most once
         * every 30 s, it raises the player factory's slack and rebuilds at the live edge. Example:
         * stalls at 0 s, 10 s and 20 s reach a count of 3 at 20 s and trigger the bump; a stall at
         * 31 s opens a new window with a count of 1.
         */
        private fun registerMicroStall(bufferingMs: Long) {
            if (lastTunedStreamUrl.isBlank()) return
            val now = SystemClock.elapsedRealtime()

            // Ventana 30s
            if (stallWindowStartElapsed == 0L || (now - stallWindowStartElapsed) > 30_000L) {
                stallWindowStartElapsed = now
                stallCountInWindow = 0
            }
            stallCountInWindow++

            // Si hay muchos microcortes, subimos slack y recuperamos LIVE.
            if (stallCountInWindow >= 3 && (now - lastSlackBumpElapsed) > 30_000L) {
                lastSlackBumpElapsed = now
                StreamPlayerFactory.bumpSlack("micro_stall")
                recoverToLiveEdge("micro_stall_slack")
            }
        }

        /**
         * True only for a known duration of 20 s to 5 min inclusive; for example 60_000 passes,
         * while 600_000 and C.TIME_UNSET do not.
         */
        private fun isFiniteWindow(dur: Long): Boolean {
            return dur != C.TIME_UNSET && dur in 20_000..300_000
        }

        /**
         * Case-insensitive substring test: any URL containing "m3u" anywhere counts, which also
         * covers ".m3u8".
         */
        private fun isHlsUrl(url: String): Boolean {
            val u = url.lowercase(Locale.ROOT)
            return u.contains(".m3u8") || u.contains("m3u")
        }

        /**
         * Re-ancla DVR solo si se acerca al FINAL de la ventana live o se queda sin búfer.
         */
        private fun maybeHlsReanchor(reason: String) {
            val p = player ?: return
            if (!isHlsUrl(lastTunedStreamUrl)) return

            val dur = p.duration
            if (!isFiniteWindow(dur)) return

            val now = SystemClock.elapsedRealtime()
            // Cooldown para no martillar seeks
            if (now - lastAnchorSeekElapsed < 8_000L) return

            val pos = p.currentPosition
            val buffered = p.bufferedPosition

            // Example: with duration 60000 and position 58500, timeToEnd is 1500 and counts as
            // near the end; with position 30000 and buffered 30800, bufferToEnd is 800 and counts
            // as starving. Negative gaps match neither range.
            val timeToEnd = dur - pos
            val bufferToEnd = buffered - pos

            // Solo si está MUY cerca del final o ya se queda sin búfer hacia adelante
            val nearEnd = timeToEnd in 0..2000
            val starving = bufferToEnd in 0..1000

            if (nearEnd || starving) {
                // The cooldown is stamped before the seek, so a seek that throws still blocks
                // further attempts for 8 s.
                lastAnchorSeekElapsed = now
                try {
                    // Reancla a la posición LIVE por defecto
                    p.seekToDefaultPosition()
                } catch (_: Throwable) {
                    // si falla, no forzamos salto bruto
                }
            }
        }

    /**
     * Runs once a second while watchdogRunning is set and checks two things: buffering that lasts
     * over 2.5 s, and READY playback whose position advances less than 250 ms across a sample of
     * at least 2.5 s. Both hand off to tryReconnect, whose spacing, attempt cap and in-progress
     * flag keep repeated ticks from stacking attempts.
     */
    private val watchdogTick = object : Runnable {
        override fun run() {
            // Checked first so that a tick already queued when stopWatchdog ran ends the loop
            // instead of posting itself again.
            if (!watchdogRunning) return

            val p = player
            if (p != null && lastTunedStreamUrl.isNotBlank()) {
                val now = SystemClock.elapsedRealtime()
                val playbackState = p.playbackState

                // --- BUFFERING detector existente ---
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // The listener also stamps this on BUFFERING; whichever sees the state
                        // first sets the start time and the other keeps it.
                        if (bufferingSinceElapsed == 0L) bufferingSinceElapsed = now
                        val bufferingMs = now - bufferingSinceElapsed
                        if (bufferingMs > 2500L) {
                            tryReconnect("buffering>${bufferingMs}ms")
                        }
                    }
                    else -> {
                        bufferingSinceElapsed = 0L
                    }
                }

                // --- STUCK detector existente ---
                val isReady = (playbackState == Player.STATE_READY)
                // Requested playback counts as playing even if the player is not advancing, which
                // is what lets a frozen stream be detected.
                val playing = p.playWhenReady || p.isPlaying

                if (isReady && playing) {
                    val pos = p.currentPosition

                    if (lastProgressCheckElapsed == 0L) {
                        lastProgressCheckElapsed = now
                        lastProgressPosMs = pos
                    } else {
                        val dt = now - lastProgressCheckElapsed
                        // Example: a sample at position 10000 followed 2.6 s later by position
                        // 10100 gives a delta of 100 and a reconnect tagged "stuck:100ms/2.5s";
                        // the sample is renewed either way.
                        if (dt >= 2500L) {
                            val delta = pos - lastProgressPosMs
                            if (delta < 250L) {
                                tryReconnect("stuck:${delta}ms/2.5s")
                            }
                            lastProgressCheckElapsed = now
                            lastProgressPosMs = pos
                        }
                    }

                    // ✅ SOLO re-anclar si está MUY cerca del final
                    maybeHlsReanchor("watchdog")
                } else {
                    // Si no está READY + playWhenReady, reducimos falsos positivos
                    lastProgressCheckElapsed = 0L
                    lastProgressPosMs = 0L
                }
            }

            // Reposts even when no channel is tuned, so the loop keeps going until stopWatchdog.
            mainHandler.postDelayed(this, 1000L) // 1s
        }
    }

    // Reconexión / watchdog
    private var reconnectAttempt = 0
    private val maxReconnectAttempts = 4
    /**
     * Delay before attempt n is element n-1: 1.5 s, 3 s, 6 s, then 12 s; after the fourth attempt
     * tryReconnect stops until the count is reset.
     */
    private val reconnectDelaysMs = longArrayOf(1500L, 3000L, 6000L, 12000L)
    /**
     * True from scheduling an attempt until 2 s after the re-prepare, or until READY arrives;
     * while set, further tryReconnect calls do nothing.
     */
    private var reconnecting = false
    private var watchdogRunning = false

    // watchdog de congelado/buffering
    private var bufferingSinceElapsed: Long = 0L
    private var lastReconnectElapsed: Long = 0L
    private var lastProgressPosMs: Long = 0L
    private var lastProgressCheckElapsed: Long = 0L

    // DVR buffer tracking
    private var lastWindowDurMs: Long = -1L
    /**
     * Cooldown stamp for maybeHlsReanchor's 8 s spacing.
     */
    private var lastAnchorSeekElapsed: Long = 0L
    private var lastAnchorMs: Long = -1L

    /**
     * Attached to each new player in ensurePlayerForUrl and removed in onStop. BUFFERING stamps
     * the start time, READY sorts out micro-stalls and ends a pending reconnect, IDLE and ENDED
     * ask for a reconnect, and errors reconnect except when playback has fallen behind the live
     * window.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Keeps an earlier stamp from the watchdog so the measured duration covers the
                    // whole buffering period.
                    if (bufferingSinceElapsed == 0L) bufferingSinceElapsed = SystemClock.elapsedRealtime()

                    // Posición al empezar el buffering
                    lastBufferingStartPosMs = player?.currentPosition ?: 0L
                }
                Player.STATE_READY -> {
                    // Si sale de buffering, y fue un micro-corte (120..950ms), lo contamos
                    val now = SystemClock.elapsedRealtime()
                    val since = bufferingSinceElapsed
                    if (since != 0L) {
                        val bufferingMs = now - since
                        // Only 120 to 950 ms counts as a micro-stall: 500 ms is counted, while 80
                        // ms and 1200 ms are not.
                        if (bufferingMs in 120..950) {
                            registerMicroStall(bufferingMs)

                            // Registra la duración observada de la ventana HLS si parece real.
                            val dur = player?.duration ?: C.TIME_UNSET
                            // The observed window length is reported to the factory only for an
                            // HLS URL whose duration passes isFiniteWindow.
                            if (isFiniteWindow(dur) && lastTunedStreamUrl.isNotBlank() && isHlsUrl(lastTunedStreamUrl)) {
                                StreamPlayerFactory.updateObservedWindow(lastTunedStreamUrl, dur)
                            }
                        }
                    }
                    // Cleared after every READY so the next buffering period is timed from its own
                    // start.
                    bufferingSinceElapsed = 0L
                    // READY during a reconnect counts as success and resets the attempt count.
                    if (reconnecting) finishReconnectUi(success = true)
                }
                Player.STATE_IDLE,
                Player.STATE_ENDED -> {
                    // When an error and a state change arrive together, both reach tryReconnect;
                    // the in-progress flag and the 1 s spacing turn the second call into a no-op.
                    tryReconnect("state:$playbackState")
                }
            }
        }

            override fun onPlayerError(error: PlaybackException) {
                // ✅ Si nos quedamos “detrás” de la ventana live, volvemos al live edge en vez de reconectar.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Being behind the live window is handled by rebuilding at the live edge
                    // instead of counting a reconnect attempt.
                    recoverToLiveEdge("behind_live_window")
                    return
                }
                tryReconnect("error:${error.errorCodeName}")
            }
        }

/**
 * Binds the views before anything writes to them, starts the EPG load, wires the adapters and key
 * handling, and starts the list load last; a missing list URL stops at an error message after all
 * listeners are attached.
 */
@OptIn(UnstableApi::class)
override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_iptv)

    logosRepo = LogosRepository.get(this)

        groupsRepo = GroupsEsRepository.get(this)
    // Checked only after all views and listeners are set up, so the error path still has a working
    // screen.
    val m3uUrl = intent.getStringExtra(EXTRA_M3U_URL)
    val listName = intent.getStringExtra(EXTRA_LIST_NAME) ?: "LISTA"

        mode = intent.getStringExtra(IptvSelectActivity.EXTRA_MODE) ?: "WORLD"

    rvGroups = findViewById(R.id.rvGroups)
    rvChannels = findViewById(R.id.rvChannels)

    playerView = findViewById(R.id.playerView)
    tvHeader = findViewById(R.id.tvHeader)
    tvEpgChannel = findViewById(R.id.tvEpgChannel)
    tvEpgStatus = findViewById(R.id.tvEpgStatus)

        tvNow = findViewById(R.id.tvNow)
        // A marquee TextView scrolls only while it is selected, so both labels are marked selected
        // at creation.
        tvNow.isSelected = true // ✅ activa marquee en layout

        tvNext = findViewById(R.id.tvNext)
        tvNext.isSelected = true // ✅ activa marquee en layout
        svNow = findViewById(R.id.svNow)
        svNext = findViewById(R.id.svNext)

    // ✅ buscador
    ivSearch = findViewById(R.id.ivSearch)
    epgPanel = findViewById(R.id.epgPanel)
    etSearch = findViewById(R.id.etSearch)
    btnClearSearch = findViewById(R.id.btnClearSearch)

    // Repo EPG (store)
    epgRepo = EpgStore.get(this)

    // EPG mock al arrancar
    tvEpgChannel.text = "—"
    tvEpgStatus.text = "EPG: cargando…"

        // EPG background: carga primero cache y, si no la hay, carga completa; luego refresco en background
        lifecycleScope.launch {
            val hadCache = withContext(Dispatchers.IO) { loadEpgFromCache() }
            epgReady = if (hadCache) {
                epgRepo?.isReady() == true
            } else {
                withContext(Dispatchers.IO) { ensureEpgLoaded() }
            }

            tvEpgStatus.text = if (epgReady) "EPG: OK · Pulsa OK para info extendida" else "EPG: no disponible"

            lastFocusedChannel?.let { updateEpgFor(it) }

            // Refresco en background
            lifecycleScope.launch(Dispatchers.IO) { refreshEpgIfDue() }
        }

    tvHeader.text = "IPTV — $listName"

    rvGroups.layoutManager = LinearLayoutManager(this)
    rvChannels.layoutManager = LinearLayoutManager(this)

    // Choosing a group records it and re-renders the channel list; the current search text is
    // kept.
    groupAdapter = GroupAdapter(
        groups = emptyList(),
        onSelect = { g ->
            currentGroup = g
            renderChannelsForGroup(g)
        },
        rightTargetId = R.id.rvChannels
    )
    rvGroups.adapter = groupAdapter

    // Logos are looked up by channel name for each bound row; selecting opens fullscreen, while
    // focus only starts the debounced tune.
    channelAdapter = ChannelAdapter(
        channels = emptyList(),
        logoProvider = { ch -> logosRepo.findLogoForChannelName(ch.name) },
        onSelect = { ch -> openFullscreen(ch) },
        onFocus = { ch -> onChannelFocused(ch) },
        leftTargetId = R.id.rvGroups,
        rightTargetId = R.id.playerView
    )
    rvChannels.adapter = channelAdapter

    // ✅ cargar logos
        prefetchLogosAndRepaint()

    // ✅ listener buscador: filtra sobre currentGroupBase
    etSearch.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // The query is trimmed, but the clear button follows the raw text, so a query of spaces
        // shows the button while filtering nothing.
        override fun afterTextChanged(s: Editable?) {
            currentQuery = s?.toString()?.trim() ?: ""
            applySearchFilter()
            btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    })

    // Setting empty text fires the watcher above, which refilters the list and hides the button
    // again.
    btnClearSearch.setOnClickListener {
        etSearch.setText("")
        btnClearSearch.visibility = View.GONE
        etSearch.requestFocus()
    }

    // ✅ panel EPG -> fullscreen (click o DPAD CENTER)
    epgPanel.setOnClickListener {
        openEpgFullscreenIfPossible()
    }
    // Acts only on ACTION_UP so one press fires once; consuming the UP event keeps the view's own
    // key handling from also issuing a click.
    epgPanel.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                openEpgFullscreenIfPossible()
                true
            }
            else -> false
        }
    }

    // Fullscreen al pulsar info
    playerView.isFocusable = true
    playerView.isFocusableInTouchMode = true
    playerView.nextFocusLeftId = R.id.rvChannels

    playerView.setOnClickListener { openFullscreenIfPossible() }
    playerView.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                openFullscreenIfPossible()
                true
            }
            else -> false
        }
    }

        // Without a list URL nothing is loaded and the status line shows the error.
        if (m3uUrl.isNullOrBlank()) {
            tvNow.text = "Error"
            tvEpgStatus.text = "No llegó URL de la lista"
            Toast.makeText(this, "No llegó la URL de la lista", Toast.LENGTH_LONG).show()
            return
        }

        // ✅ Carga por URL (con cache TTL 24h + revalidación en background)
        loadM3uFromUrl(m3uUrl)
    }

    /** Refresca logos en background y repinta si cambian. */
    private fun prefetchLogosAndRepaint() {
        // Repaints when the refresh reports a change, or when the logo version goes from blank to
        // set. A failing refresh counts as no change. The repaint has to run on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            // onCreate and loadM3uFromUrl each start this, so two refreshes can overlap.
            val before = logosRepo.currentVersion()
            val changed = try { logosRepo.refreshIfNeeded() } catch (_: Throwable) { false }
            val after = logosRepo.currentVersion()

            val needsRepaint = changed || (before.isNullOrBlank() && !after.isNullOrBlank())
            if (needsRepaint) withContext(Dispatchers.Main) { repaintChannels() }
        }
    }

    /**
     * Focus is requested in a post so the views are laid out first. With a tuned channel the
     * preview gets focus; otherwise the first group row, or the recycler itself when that row has
     * no view holder yet. The watchdog started here is stopped in onPause.
     */
    override fun onResume() {
        super.onResume()

        if (lastTunedChannelName.isNotBlank()) {
            playerView.post {
                try {
                    if (!isFinishing && !isDestroyed) {
                        playerView.requestFocus()
                    }
                } catch (_: Throwable) {
                }
            }
        } else {
            rvGroups.post {
                val vh = rvGroups.findViewHolderForAdapterPosition(0)
                val itemView = vh?.itemView
                if (itemView != null) itemView.requestFocus() else rvGroups.requestFocus()
            }
        }

        startWatchdog()
    }

    /**
     * Stops the once-a-second watchdog and the marquee loops; onStop repeats both before releasing
     * the player.
     */
    override fun onPause() {
        super.onPause()
        stopWatchdog()
        stopNowNextAutoScroll()
    }

    /**
     * The guard keeps a second call from posting a second tick chain, which would run the checks
     * twice a second.
     */
    private fun startWatchdog() {
        if (watchdogRunning) return
        watchdogRunning = true
        mainHandler.post(watchdogTick)
    }

    private fun stopWatchdog() {
        watchdogRunning = false
        mainHandler.removeCallbacks(watchdogTick)
    }

    private fun focusPlayerAfterTune() {
        playerView.post {
            try {
                if (!isFinishing && !isDestroyed) {
                    playerView.requestFocus()
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Takes the URI of the player's current item, so after onStop has released the player it shows
     * the toast instead. Only the URL and name are passed on.
     */
    private fun openFullscreenIfPossible() {
        val current = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        if (current.isNotBlank()) {
            val i = Intent(this, PlayerFullscreenActivity::class.java)
            i.putExtra(EXTRA_STREAM_URL, current)
            i.putExtra(EXTRA_CHANNEL_NAME, if (lastTunedChannelName.isBlank()) "Canal" else lastTunedChannelName)
            startActivity(i)
        } else {
            Toast.makeText(this, "Selecciona un canal primero", Toast.LENGTH_SHORT).show()
        }
    }

        /**
         * Prefers the channel whose EPG is shown over the one last focused; missing tvg values are
         * sent as empty strings.
         */
        private fun openEpgFullscreenIfPossible() {
            val ch = currentEpgChannel ?: lastFocusedChannel
            if (ch == null) {
                Toast.makeText(this, "Selecciona un canal primero", Toast.LENGTH_SHORT).show()
                return
            }

            val i = Intent(this, EpgFullscreenActivity::class.java)
            i.putExtra(EpgFullscreenActivity.EXTRA_CHANNEL_NAME, ch.name)
            i.putExtra(EpgFullscreenActivity.EXTRA_TVG_ID, ch.tvgId ?: "")
            i.putExtra(EpgFullscreenActivity.EXTRA_TVG_NAME, ch.tvgName ?: "")
            startActivity(i)
        }

    // =========================
    // Carga de M3U por URL (cache a disco)
    // =========================

    private fun loadM3uFromUrl(m3uUrl: String) {
        // Runs on Main and moves the heavy steps to IO or Default: ES catalogs, the base list with
        // a 24 h TTL, the channel meta cache, then a saved view snapshot if it still matches.
        // Without a usable snapshot the views are built, rendered and saved. Any failure ends with
        // the message in the status line.
        lifecycleScope.launch {
            try {
                tvNow.text = "Descargando lista…"
                tvEpgStatus.text = ""
                prefetchLogosAndRepaint()

                // ✅ 0) Cargar catálogos ES
                if (mode.equals("ES", ignoreCase = true)) {
                    withContext(Dispatchers.IO) { ensureGroupsReady() }
                }

                // 1) Base M3U por TTL (24h) + revalidación background
                val ttlMs = 24L * 60L * 60L * 1000L
                // Returns the parsed channels, whether they came from the disk cache, and whether
                // a background revalidation is due.
                val (parsedAll, fromCache, needsRefresh) = withContext(Dispatchers.IO) {
                    loadChannelsFromCache(m3uUrl, ttlMs)
                }
                // Updated from the full parsed list before any view is built;
                // renderChannelsForGroup later reads it through inferLogosForChannels.
                withContext(Dispatchers.IO) { ChannelMetaCache.updateFromChannels(this@IptvActivity, parsedAll) }
                if (fromCache) {
                    tvNow.text = "Cargando lista…"
                    if (needsRefresh) tvEpgStatus.text = "Actualizando lista…"
                }

                // ✅ 1b) Snapshot de vista para arranque instantáneo
                val baseSha1 = withContext(Dispatchers.IO) { loadBaseSha1(m3uUrl) }
                // Passed to isUsable so a snapshot built under different logo or group versions is
                // rejected.
                val logosWorkerVer = logosRepo.currentVersion()
                val groupsWorkerVer = groupsRepo.currentVersion()

                if (baseSha1.isNotBlank()) {
                    val snap = withContext(Dispatchers.IO) { readM3uSnapshot(m3uUrl) }

                    // The null check also lets snap.channels be read directly below.
                    val snapshotUsable = snap != null && M3uViewCache.isUsable(
                        s = snap,
                        baseSha1 = baseSha1,
                        ttlMs = ttlMs,
                        logosWorkerVersion = logosWorkerVer,
                        groupsWorkerVersion = groupsWorkerVer
                    )

                    if (snapshotUsable) {
                        allChannels = parsedAll
                        viewChannels = snap.channels

                        // viewGroupNames reads viewChannels, so the assignment above must come
                        // first.
                        val groups = withContext(Dispatchers.Default) { viewGroupNames() }
                        val groupsWithAll = listOf("Todos") + groups

                        groupAdapter.submit(groupsWithAll, selectedGroup = "Todos")
                        currentGroup = "Todos"
                        renderChannelsForGroup("Todos")

                        tvNow.text = "Selecciona un canal…"
                        tvEpgStatus.text = "Canales: ${viewChannels.size}"

                        rvGroups.post {
                            val vh = rvGroups.findViewHolderForAdapterPosition(0)
                            val itemView = vh?.itemView
                            if (itemView != null) itemView.requestFocus() else rvGroups.requestFocus()
                        }

                        // Revalida en background si toca
                        if (needsRefresh) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                refreshM3uCache(m3uUrl)
                            }
                        }
                        // Leaves the coroutine, skipping the rebuild and the snapshot write.
                        return@launch
                    }
                }

                // 2) Si el BASE necesita refresh, lo disparamos en background
                if (needsRefresh) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        refreshM3uCache(m3uUrl)
                    }
                }

                // Base según modo
                val pair = withContext(Dispatchers.Default) {
                    buildBaseViews(parsedAll)
                }
                allChannels = pair.first
                viewChannels = pair.second

                // An empty base and an empty view list get separate messages; in both cases no
                // groups are submitted and the lists stay empty.
                if (allChannels.isEmpty()) {
                    tvNow.text = "Lista vacía"
                    tvEpgStatus.text = "No se encontraron canales"
                    return@launch
                }

                if (viewChannels.isEmpty()) {
                    tvNow.text = "Lista vacía"
                    tvEpgStatus.text = "No se encontraron canales ES"
                    return@launch
                }

                val groups = withContext(Dispatchers.Default) { viewGroupNames() }
                val groupsWithAll = listOf("Todos") + groups

                groupAdapter.submit(groupsWithAll, selectedGroup = "Todos")
                currentGroup = "Todos"
                renderChannelsForGroup("Todos")

                tvNow.text = "Selecciona un canal…"
                tvEpgStatus.text = "Canales: ${viewChannels.size}"

                // ✅ Guarda vista derivada (solo si baseSha1 válido)
                if (baseSha1.isNotBlank()) {
                    withContext(Dispatchers.IO) {
                        writeM3uViewCache(m3uUrl, baseSha1)
                    }
                }

                rvGroups.post {
                    val vh = rvGroups.findViewHolderForAdapterPosition(0)
                    val itemView = vh?.itemView
                    if (itemView != null) itemView.requestFocus() else rvGroups.requestFocus()
                }

            } catch (e: Throwable) {
                tvNow.text = "Error cargando lista"
                tvEpgStatus.text = e.message ?: e.toString()
            }
        }
    }

    private var lastMicroRewindElapsed = 0L
    private var lastBufferingStartPosMs = 0L

    // Historial: cuántas veces ha estado buffering en la ventana reciente
    private var stallWindowStartElapsed = 0L
    private var stallCountInWindow = 0
    private var lastSlackBumpElapsed = 0L
    /**
     * Start of recoverToLiveEdge's 8 s cooldown.
     */
    private var lastRecoverLiveEdgeElapsed = 0L

    private fun renderChannelsForGroup(group: String) {
        val source = if (group == "Todos") viewChannels else viewChannels.filter { it.group == group }
        val base = sortChannelsByName(ChannelMetaCache.inferLogosForChannels(this, source))

        currentGroupBase = base

        // ✅ no reiniciamos query al cambiar grupo; se mantiene el filtro escrito
        applySearchFilter()
    }

    /**
     * A blank normalized query shows the whole base. Otherwise both the query and each name go
     * through the same normalizeName, so any difference that function removes does not block a
     * substring match.
     */
    private fun applySearchFilter() {
        val q = normalizeForSearch(currentQuery)

        if (q.isBlank()) {
            channelAdapter.submit(currentGroupBase)
            return
        }

        val filtered = currentGroupBase.filter { ch ->
            normalizeForSearch(ch.name).contains(q)
        }
        channelAdapter.submit(filtered)
    }

    private fun normalizeForSearch(s: String): String {
        return XmlTvLiteParser.normalizeName(s)
    }

    // ✅ NO destruimos el player; reutilizamos ExoPlayer.
    // Solo lo recreamos si cambia el TIPO de fuente (HLS vs HTTP) o si no existe.
    private fun ensurePlayerForUrl(url: String) {
        val desiredHls = StreamPlayerFactory.isProbablyHls(url)
        val p = player

        val needsNew = (p == null) || (playerBuiltForHls != desiredHls)
        if (!needsNew) return

        // Liberamos el anterior
        try { p?.release() } catch (_: Throwable) {}

        // Cleared before building so that, if the build throws, the field does not point at the
        // released player.
        player = null

        // Creamos uno nuevo con la factory
        val newPlayer = StreamPlayerFactory.buildPlayerForUrl(this, url)
        // The listener is attached here for each new player and removed in onStop.
        newPlayer.addListener(playerListener)

        playerView.player = newPlayer
        player = newPlayer
        playerBuiltForHls = desiredHls

        // Reinicia estado de reconexión/watchdog
        bufferingSinceElapsed = 0L
        lastProgressCheckElapsed = 0L
        lastProgressPosMs = 0L
        reconnectAttempt = 0
        reconnecting = false
        lastReconnectElapsed = 0L
    }

    /**
     * ensurePlayerForUrl runs first so the player exists for the calls below. The tuned fields are
     * recorded before loading because the watchdog and reconnect paths read them, and the
     * reconnect and watchdog state is reset so the new channel starts with all four attempts.
     */
    @OptIn(UnstableApi::class)
    private fun playChannel(ch: IptvChannel) {
        // ✅ Reutiliza Player + Surface y mete un MediaItem nuevo
        ensurePlayerForUrl(ch.streamUrl)

        // ✅ Marca seleccionado (highlight + teclas)
        channelAdapter.setSelectedChannel(ch)

        lastTunedChannelName = ch.name
        lastTunedStreamUrl = ch.streamUrl
        lastTunedGroup = ch.group

        // DVR state reset
        lastWindowDurMs = -1L
        lastAnchorMs = -1L
        lastMicroRewindElapsed = 0L

        tvEpgChannel.text = ch.name
        tvEpgStatus.text = if (epgReady) "EPG: OK · Pulsa OK para info extendida" else "EPG: cargando…"
        setLabel(tvNow, "NOW:", "—")
        setLabel(tvNext, "NEXT:", "—")
        // Overwrites the placeholder labels set just above when EPG data is available.
        updateEpgFor(ch)

        val item = StreamPlayerFactory.buildMediaItem(ch.streamUrl)

        // Verificación si es HLS
        val isHls = StreamPlayerFactory.isProbablyHls(ch.streamUrl)

        // reset reconexión por canal nuevo
        reconnectAttempt = 0
        reconnecting = false
        lastReconnectElapsed = 0L

        // reset watchdog por canal nuevo
        bufferingSinceElapsed = 0L
        lastProgressCheckElapsed = 0L
        lastProgressPosMs = 0L

        // HLS goes through the factory's HLS media source; other URLs use setMediaItem. Both reset
        // the position to the stream's default.
        if (isHls) {
            // ✅ LIVE: usar MediaSource HLS
            val msFactory = StreamPlayerFactory.buildHlsMediaSourceFactory()
            val mediaSource = msFactory.createMediaSource(item)

            player?.setMediaSource(mediaSource, /* resetPosition = */ true)
        } else {
            player?.setMediaItem(item, /* resetPosition = */ true)
        }

        // prepare and playWhenReady are both needed for playback to start.
        player?.prepare()
        player?.playWhenReady = true
    }

    /**
     * Re-ancla HLS si está cerca del final de la ventana live.
     */
    private fun microRewindIfNeeded(@Suppress("UNUSED_PARAMETER") currentPos: Long) {
        maybeHlsReanchor("near_end")
    }

    /**
     * Rebuilds the current item so the player starts again at the live position. Calls within 8 s
     * of the last one fall through to tryReconnect; for example calls at 100 s and 105 s give a
     * rebuild, then a reconnect. After 2 s, anything other than READY with playback requested also
     * hands off to tryReconnect.
     */
    private fun recoverToLiveEdge(reason: String) {
        val p = player ?: return
        if (lastTunedStreamUrl.isBlank()) return

        val now = SystemClock.elapsedRealtime()
        if (now - lastRecoverLiveEdgeElapsed < 8_000L) {
            // Si no podemos por cooldown, caemos a reconnect suave (el tryReconnect ya tiene safety)
            tryReconnect("live_edge_cooldown:$reason")
            return
        }
        lastRecoverLiveEdgeElapsed = now

        try {
            tvEpgStatus.text = "Reanclando LIVE…"

            // 1) Reconstruimos el MediaItem
                val item = StreamPlayerFactory.buildMediaItem(lastTunedStreamUrl)
            // Uses setMediaItem for every URL, not the HLS media source that playChannel builds.
            p.setMediaItem(item, /* resetPosition = */ true)
            p.prepare()
            p.playWhenReady = true

            bufferingSinceElapsed = 0L
            lastProgressCheckElapsed = 0L
            lastProgressPosMs = 0L

            // Si tras un rato no recupera, forzamos reconnect
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                val ok = (p.playbackState == Player.STATE_READY) && (p.playWhenReady || p.isPlaying)
                if (!ok) tryReconnect("recover_failed:$reason")
            }, 2000L)

        } catch (_: Throwable) {
            tryReconnect("recover_exception:$reason")
        }
    }

    /**
     * Checks in order: a player, a tuned URL, 1 s since the last scheduled attempt, the attempt
     * cap and no attempt in progress. Example: the first call schedules attempt 1 after 1.5 s and
     * shows "(1/4)"; if playback is still bad once the flag clears, the next trigger schedules
     * attempt 2 after 3 s.
     */
    private fun tryReconnect(reason: String) {
        val p = player ?: return
        if (lastTunedStreamUrl.isBlank()) return

        val now = SystemClock.elapsedRealtime()
        // Evita reconectar en ráfaga (p.ej. BEHIND_LIVE_WINDOW + state/error a la vez)
        if (now - lastReconnectElapsed < 1000L) return

        if (reconnectAttempt >= maxReconnectAttempts) return
        if (reconnecting) return

        reconnecting = true
        lastReconnectElapsed = now
        reconnectAttempt += 1

        // getOrElse falls back to 12 s if the counter ever passes the table.
        val delay = reconnectDelaysMs.getOrElse(reconnectAttempt - 1) { 12000L }
        tvEpgStatus.text = "Reconectando… ($reconnectAttempt/$maxReconnectAttempts)"

        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed

            // Si ya recuperó, no toca repreparar
            if (p.playbackState == Player.STATE_READY && (p.playWhenReady || p.isPlaying)) {
                finishReconnectUi(success = true)
                return@postDelayed
            }

            try {
                val item = StreamPlayerFactory.buildMediaItem(lastTunedStreamUrl)
                p.setMediaItem(item, true)
                p.prepare()
                p.playWhenReady = true

                // reset watchdog
                bufferingSinceElapsed = 0L
                lastProgressCheckElapsed = 0L
                lastProgressPosMs = 0L

                // dejamos que siga intentando en siguientes ticks si no está bien
                mainHandler.postDelayed({
                    if (isFinishing || isDestroyed) return@postDelayed
                    reconnecting = false
                }, 2000L)

            } catch (_: Throwable) {
                // On an exception the flag is cleared at once so the next watchdog tick or
                // listener event can try again.
                reconnecting = false
            }
        }, delay)
    }

    /**
     * Clears the in-progress flag even when the activity is finishing; only success resets the
     * attempt count. The status text set by tryReconnect is left as it is.
     */
    private fun finishReconnectUi(success: Boolean) {
        reconnecting = false
        if (isFinishing || isDestroyed) return
        if (success) {
            reconnectAttempt = 0
        }
    }

    // =========================
    // Detección ESPAÑA
    // =========================

    internal fun isSpainChannel(ch: IptvChannel): Boolean {
        val g = ch.group.trim()
        val n = ch.name.trim()
        return looksLikeSpainTag(g) || looksLikeSpainTag(n) || looksLikeSpainName(n)
    }

    /**
     * Works on the normalizeCountry form: an exact ES, ESP or ESPANA, ESPANA or SPAIN anywhere, or
     * an ES or ESP prefix. For example "ES: Noticias" becomes "ES: NOTICIAS" and matches the "ES:"
     * prefix, while "ESPN" matches none of the tests.
     */
    private fun looksLikeSpainTag(raw: String): Boolean {
        val t = normalizeCountry(raw)
        if (t.isBlank()) return false

        if (t == "ES" || t == "ESP" || t == "ESPANA" || t.contains("ESPANA") || t.contains("SPAIN")) return true
        if (t.startsWith("ES ") || t.startsWith("ES-") || t.startsWith("ES:") ||
            t.startsWith("ESP ") || t.startsWith("ESP-") || t.startsWith("ESP:")
        ) return true

        return false
    }

    /**
     * The word forms need a space on each side, so they match only mid-text; for example "TV Spain
     * HD" becomes "TV SPAIN HD" and contains " SPAIN ".
     */
    private fun looksLikeSpainName(name: String): Boolean {
        val t = normalizeCountry(name)
        if (t.startsWith("ES ") || t.startsWith("ES-") || t.startsWith("ES:") ||
            t.startsWith("ESP ") || t.startsWith("ESP-") || t.startsWith("ESP:")
        ) return true
        if (t.contains(" ESPANA ") || t.contains(" SPAIN ")) return true
        return false
    }

    /**
     * Lowercases, decomposes accents and strips the combining marks, uppercases, then turns
     * dashes, underscores, bars and slashes into spaces and collapses runs of spaces. Example:
     * "España | Deportes" becomes "ESPANA DEPORTES".
     */
    private fun normalizeCountry(s: String): String {
        var t = s.lowercase(Locale.ROOT).trim()
        t = Normalizer.normalize(t, Normalizer.Form.NFD)
        t = t.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        t = t.uppercase(Locale.ROOT)
        t = t.replace(Regex("[\\-_\\|/]+"), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    /**
     * Removes a leading country tag only when a bar, colon or dash follows it, so "ES | Deportes"
     * becomes "Deportes" and "España - Cine" becomes "Cine", while "ESPN: Live" stays as it is. It
     * works on raw text, which is why ESPAÑA is listed next to ESPANA.
     */
    internal fun stripEsGroup(group: String): String {
        return group.replace(Regex("^\\s*(ES|ESP|ESPAÑA|ESPANA|SPAIN)\\s*(\\||:|-)\\s*", RegexOption.IGNORE_CASE), "").trim()
    }

    /**
     * Same pattern as stripEsGroup, applied to channel names.
     */
    internal fun stripEsName(name: String): String {
        return name.replace(Regex("^\\s*(ES|ESP|ESPAÑA|ESPANA|SPAIN)\\s*(\\||:|-)\\s*", RegexOption.IGNORE_CASE), "").trim()
    }

    /**
     * onStop() released the player; the channel tuned before it plays again, and playChannel()
     * builds a new player through ensurePlayerForUrl().
     */
    override fun onStart() {
        super.onStart()
        if (player == null && lastTunedStreamUrl.isNotBlank()) {
            // The channel is looked up again by URL in the current view list; if it is no longer
            // there, nothing plays.
            viewChannels.firstOrNull { it.streamUrl == lastTunedStreamUrl }?.let { playChannel(it) }
        }
    }

    /**
     * The listener is removed before release() so that the player's shutdown cannot reach
     * tryReconnect() through onPlaybackStateChanged or onPlayerError. The player is left null
     * until onStart() or the next playChannel() builds a new one through ensurePlayerForUrl().
     */
    override fun onStop() {
        super.onStop()
        stopWatchdog()
        stopNowNextAutoScroll()
        player?.removeListener(playerListener)
        player?.release()
        player = null
    }

    /**
     * Each focus change cancels the previous pending tune and waits 300 ms. Example: passing A, B
     * and C 100 ms apart tunes only C, 300 ms after it got focus. Refocusing the channel already
     * tuned only refreshes its EPG.
     */
    private fun onChannelFocused(ch: IptvChannel) {
        lastFocusedChannel = ch
        pendingFocusRunnable?.let { mainHandler.removeCallbacks(it) }

        // Espera 300ms antes de sintonizar para no cambiar de canal en cada paso de foco
        val r = Runnable {
            // Channels with a blank URL only update the EPG and are never tuned.
            if (ch.streamUrl.isNotBlank() && ch.streamUrl != lastTunedStreamUrl) {
                playChannel(ch)
            } else {
                updateEpgFor(ch)
            }
        }
        pendingFocusRunnable = r
        mainHandler.postDelayed(r, 300L)
    }

    /**
     * Pauses the inline preview instead of releasing it; onStop releases it once this activity is
     * no longer visible.
     */
    private fun openFullscreen(ch: IptvChannel) {
        try { player?.pause() } catch (_: Throwable) {}
        val i = Intent(this, PlayerFullscreenActivity::class.java)
        i.putExtra(EXTRA_STREAM_URL, ch.streamUrl)
        i.putExtra(EXTRA_CHANNEL_NAME, ch.name)
        i.putExtra(EXTRA_TVG_ID, ch.tvgId ?: "")
        i.putExtra(EXTRA_TVG_NAME, ch.tvgName ?: "")
        startActivity(i)
    }

    /**
     * The accent color spans only the label, not the space or the body text.
     */
    private fun setLabel(tv: TextView, label: String, body: String) {
        val color = ContextCompat.getColor(this, R.color.iptv_accent)
        val sb = SpannableStringBuilder()
        sb.append(label)
        sb.setSpan(ForegroundColorSpan(color), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(" ")
        sb.append(body)
        tv.text = sb
    }

    /**
     * Records the channel as the EPG target, then shows loading, "no match" or the NOW/NEXT
     * entries; each branch restarts the marquee because the text height may have changed.
     */
    internal fun updateEpgFor(ch: IptvChannel) {
        currentEpgChannel = ch

        val repo = epgRepo
        if (repo == null || !epgReady) {
            tvEpgStatus.text = "EPG: cargando…"
            setLabel(tvNow, "NOW:", "—")
            setLabel(tvNext, "NEXT:", "—")
            kickNowNextAutoScroll()
            return
        }

        // Matched by tvg id, tvg name and display name; a null result means no guide entry was
        // found for this channel.
        val nn = repo.getNowNext(ch.tvgId, ch.tvgName, ch.name)
        if (nn == null) {
            tvEpgStatus.text = "EPG: no coincide"
            setLabel(tvNow, "NOW:", "—")
            setLabel(tvNext, "NEXT:", "—")
            kickNowNextAutoScroll()
            return
        }

        tvEpgStatus.text = "EPG: OK · Pulsa OK para info extendida"

        // A missing entry shows "—"; each present entry shows its start time, two spaces and its
        // title.
        val nowTxt = nn.now?.let { "${formatEpgTime(it.startMs)}  ${it.title}" } ?: "—"
        val nextTxt = nn.next?.let { "${formatEpgTime(it.startMs)}  ${it.title}" } ?: "—"

        setLabel(tvNow, "NOW:", nowTxt)
        setLabel(tvNext, "NEXT:", nextTxt)

        kickNowNextAutoScroll()
    }

    /**
     * Zero or negative times give an empty string; other times are shown as HH:mm in Europe/Madrid
     * regardless of the device's time zone, with a new formatter on each call.
     */
    private fun formatEpgTime(ms: Long): String {
        if (ms <= 0L) return ""
        val tzEs = TimeZone.getTimeZone("Europe/Madrid")
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
            timeZone = tzEs
        }
        return sdf.format(Date(ms))
    }

    // =========================================================
    // MARQUEE vertical NOW/NEXT (auto-scroll + loop)
    // =========================================================

    private fun stopNowNextAutoScroll() {
        nowScrollRunnable?.let { mainHandler.removeCallbacks(it) }
        nextScrollRunnable?.let { mainHandler.removeCallbacks(it) }
        nowScrollRunnable = null
        nextScrollRunnable = null
    }

    /**
     * The starts are posted so the scroll views have measured the new text before their heights
     * are read.
     */
    private fun kickNowNextAutoScroll() {
        // Un pelín de toque viene de maravilla para que el layout termine de medir.
        svNow.post { startAutoScrollIfNeeded(svNow, ::nowScrollRunnable) }
        svNext.post { startAutoScrollIfNeeded(svNext, ::nextScrollRunnable) }
    }

    /**
     * Cancels the previous loop, then scrolls only when the content is taller than the viewport.
     * Example: content 300 px in a 120 px box gives maxY 180; after 800 ms it moves down 10 px
     * every 35 ms (18 steps), waits 1.2 s at the bottom, climbs back and waits 0.8 s at the top,
     * repeating.
     */
    private fun startAutoScrollIfNeeded(scroll: ScrollView, slot: KMutableProperty0<Runnable?>) {
        // Cancela el anterior (grupo/canal cambió)
        slot.get()?.let { mainHandler.removeCallbacks(it) }

        // A ScrollView holds one child, whose height is the text content height.
        val child = scroll.getChildAt(0) ?: return
        val viewportH = scroll.height
        val contentH = child.height

        // Si aún no tiene altura válida, salimos
        if (viewportH <= 0 || contentH <= 0) return

        // Si cabe sin scroll, no hacemos nada
        val maxY = (contentH - viewportH).coerceAtLeast(0)
        if (maxY == 0) {
            scroll.scrollTo(0, 0)
            slot.set(null)
            return
        }

        // Ajustes (ajusta “feeling” aquí)
        val startPauseMs = 800L
        val endPauseMs = 1_200L
        val stepPx = 10
        val stepDelayMs = 35L

        // Arranque (pequeña pausa arriba)
        scroll.scrollTo(0, 0)

        val r = object : Runnable {
            var goingDown = true
            override fun run() {
                // Besides this check, the loop ends only when stopNowNextAutoScroll or a new start
                // removes it.
                if (isFinishing || isDestroyed) return

                val current = scroll.scrollY
                // Each step is clamped so the last one lands exactly on maxY or 0, which the end
                // checks below rely on.
                val nextY = if (goingDown) (current + stepPx).coerceAtMost(maxY)
                else (current - stepPx).coerceAtLeast(0)

                scroll.scrollTo(0, nextY)

                // Si estamos en extremos, pausa y cambia dirección
                if (goingDown && nextY >= maxY) {
                    goingDown = false
                    mainHandler.postDelayed(this, endPauseMs)
                    return
                }
                if (!goingDown && nextY <= 0) {
                    goingDown = true
                    mainHandler.postDelayed(this, startPauseMs)
                    return
                }

                mainHandler.postDelayed(this, stepDelayMs)
            }
        }

        // Stored before posting so the next call, or stopNowNextAutoScroll, can remove this loop.
        slot.set(r)
        mainHandler.postDelayed(r, startPauseMs)
    }
}
