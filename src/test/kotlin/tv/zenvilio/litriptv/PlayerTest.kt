/*
 * Tests PlayerFullscreenActivity and StreamPlayerFactory under Robolectric. The first test plays
 * an HLS playlist served by the stub server and checks the player's item, play state, the request
 * and the LIVE label. It repeats those checks after a background and foreground cycle, then
 * finishes the activity on Back. The second test replaces the activity's private player with
 * reflective proxies to see when maybeHlsReanchor seeks. The last two check the live offsets that
 * buildMediaItem derives from the URL kind, the observed HLS window and the slack, and how
 * isHlsUrl classifies URLs; Served.fresh resets the factory's static window and slack.
 */
package tv.zenvilio.litriptv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The full-screen player against a stream that the stand-in serves, and the live offsets it asks for. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val stream = "https://iptv-worker.example/live.m3u8"

    @Test
    fun fullScreenPlaysTheServedStreamAndBackFinishes() {
        // A one-segment media playlist is enough for the player to request it and show the live
        // label.
        Served.fresh().put("live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:6.0,\nseg1.ts\n")
        val i = Intent(RuntimeEnvironment.getApplication(), PlayerFullscreenActivity::class.java)
            .putExtra("stream_url", stream).putExtra("channel_name", "Demo")
        val c = Robolectric.buildActivity(PlayerFullscreenActivity::class.java, i).setup()
        val a = c.get()
        val view = a.findViewById<PlayerView>(R.id.playerViewFs)
        val label = view.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
        // Shared by the first run and the resumed run; both waits pump the main looper until the
        // request is logged and the label reads LIVE.
        fun playsTheStream() {
            val player = view.player!!
            assertEquals(stream, player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertTrue(player.playWhenReady)
            assertTrue(player.playbackState != Player.STATE_IDLE)
            waitFor("the stream requested") { StubServer.requests.contains("GET iptv-worker.example/live.m3u8") }
            waitFor("the LIVE label") { label.text.toString() == "LIVE" }
        }
        playsTheStream()

        // Sent to the background and back, it plays again.
        StubServer.requests.clear()
        label.text = ""
        // The full pause, stop, restart, start and resume cycle an activity goes through when it
        // leaves the screen and comes back.
        c.pause().stop().restart().start().resume()
        playsTheStream()

        assertFalse(a.isFinishing)
        // Back is sent as a down and up pair, after which the activity is finishing.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aLiveWindowBufferedToItsEndIsNotReanchored() {
        Served.fresh()
        val i = Intent(RuntimeEnvironment.getApplication(), PlayerFullscreenActivity::class.java).putExtra("stream_url", stream)
        val a = Robolectric.buildActivity(PlayerFullscreenActivity::class.java, i).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        var seeks = 0
        // A proxy ExoPlayer at 30 s of a 60 s window, buffered to bufferedMs; calls to
        // seekToDefaultPosition are counted.
        fun playing(bufferedMs: Long) = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) {
                "getDuration" -> 60_000L
                "getCurrentPosition" -> 30_000L
                "getBufferedPosition" -> bufferedMs
                "seekToDefaultPosition" -> { seeks++; null }
                else -> null
            }
        }
        // Reflection reaches the private player field and maybeHlsReanchor(String) so that the
        // proxy can be installed and the check called directly.
        val player = PlayerFullscreenActivity::class.java.getDeclaredField("player").apply { isAccessible = true }
        val reanchor = PlayerFullscreenActivity::class.java.getDeclaredMethod("maybeHlsReanchor", String::class.java).apply { isAccessible = true }
        // Buffered to the window's end (60 s of 60 s) it makes no seek; buffered only 0.5 s past
        // the position it makes exactly one.
        player.set(a, playing(bufferedMs = 60_000L))
        reanchor.invoke(a, "watchdog")
        assertEquals(0, seeks)
        player.set(a, playing(bufferedMs = 30_500L))
        reanchor.invoke(a, "watchdog")
        assertEquals(1, seeks)
    }

    /**
     * Target, min and max live offsets, in that order.
     */
    private fun offsets(item: MediaItem) = item.liveConfiguration.let { listOf(it.targetOffsetMs, it.minOffsetMs, it.maxOffsetMs) }

    @Test
    fun liveOffsetsFollowTheKindTheWindowAndTheSlack() {
        Served.fresh()
        val plain = "https://h.example/live.ts"
        // With no observed window, plain streams get 25/15/60 s and HLS gets 40/25/120 s.
        assertEquals(listOf(25_000L, 15_000L, 60_000L), offsets(StreamPlayerFactory.buildMediaItem(plain)))
        assertEquals(listOf(40_000L, 25_000L, 120_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))

        // A window recorded for a non-HLS URL leaves the HLS offsets unchanged; a 30 s window
        // recorded for the HLS URL gives 18/12/27 s, that is 0.6, 0.4 and 0.9 of the window.
        StreamPlayerFactory.updateObservedWindow(plain, 30_000)
        assertEquals(listOf(40_000L, 25_000L, 120_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
        StreamPlayerFactory.updateObservedWindow(stream, 30_000)
        assertEquals(listOf(18_000L, 12_000L, 27_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))

        // Seven bumps bring the slack to 30 s; with the 30 s window the HLS offsets become
        // 27/18/36 s, plain streams keep their defaults, and a 60 s window gives 70/55/150 s.
        repeat(7) { StreamPlayerFactory.bumpSlack("test") }
        assertEquals(30_000L, StreamPlayerFactory.extraSlackMs)
        assertEquals(listOf(27_000L, 18_000L, 36_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
        assertEquals(listOf(25_000L, 15_000L, 60_000L), offsets(StreamPlayerFactory.buildMediaItem(plain)))
        StreamPlayerFactory.updateObservedWindow(stream, 60_000)
        assertEquals(listOf(70_000L, 55_000L, 150_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
    }

    @Test
    fun hlsIsToldByTheUrl() {
        // Case does not matter, ".m3u" counts as well as ".m3u8", ".m3u8" inside the query counts,
        // and a path segment "m3u" without a dot does not.
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/LIVE.M3U8?token=1"))
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/list.m3u"))
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/play?f=x.m3u8"))
        assertFalse(StreamPlayerFactory.isHlsUrl("https://h.example/live.ts"))
        assertFalse(StreamPlayerFactory.isHlsUrl("https://h.example/m3u/live.mp4"))
    }
}
