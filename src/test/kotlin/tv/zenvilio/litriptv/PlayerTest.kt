package tv.zenvilio.litriptv

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The full-screen player against a stream that the stand-in serves, and the live offsets it asks for. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val stream = "https://iptv-worker.example/live.m3u8"

    @Test
    fun fullScreenPlaysTheServedStreamAndBackFinishes() {
        Served.fresh().put("live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:6.0,\nseg1.ts\n")
        val i = Intent(RuntimeEnvironment.getApplication(), PlayerFullscreenActivity::class.java)
            .putExtra("stream_url", stream).putExtra("channel_name", "Demo")
        val a = Robolectric.buildActivity(PlayerFullscreenActivity::class.java, i).setup().get()
        val view = a.findViewById<PlayerView>(R.id.playerViewFs)
        val player = view.player!!
        assertEquals(stream, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertTrue(player.playbackState != Player.STATE_IDLE)
        waitFor("the stream requested") { StubServer.requests.contains("GET iptv-worker.example/live.m3u8") }
        waitFor("the LIVE label") { view.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration).text.toString() == "LIVE" }

        assertFalse(a.isFinishing)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
    }

    private fun offsets(item: MediaItem) = item.liveConfiguration.let { listOf(it.targetOffsetMs, it.minOffsetMs, it.maxOffsetMs) }

    @Test
    fun liveOffsetsFollowTheKindTheWindowAndTheSlack() {
        Served.fresh()
        val plain = "https://h.example/live.ts"
        assertEquals(listOf(25_000L, 15_000L, 60_000L), offsets(StreamPlayerFactory.buildMediaItem(plain)))
        assertEquals(listOf(40_000L, 25_000L, 120_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))

        StreamPlayerFactory.updateObservedWindow(plain, 30_000)
        assertEquals(listOf(40_000L, 25_000L, 120_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
        StreamPlayerFactory.updateObservedWindow(stream, 30_000)
        assertEquals(listOf(18_000L, 12_000L, 27_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))

        repeat(7) { StreamPlayerFactory.bumpSlack("test") }
        assertEquals(30_000L, StreamPlayerFactory.extraSlackMs)
        assertEquals(listOf(27_000L, 18_000L, 36_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
        assertEquals(listOf(25_000L, 15_000L, 60_000L), offsets(StreamPlayerFactory.buildMediaItem(plain)))
        StreamPlayerFactory.updateObservedWindow(stream, 60_000)
        assertEquals(listOf(70_000L, 55_000L, 150_000L), offsets(StreamPlayerFactory.buildMediaItem(stream)))
    }

    @Test
    fun hlsIsToldByTheUrl() {
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/LIVE.M3U8?token=1"))
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/list.m3u"))
        assertTrue(StreamPlayerFactory.isHlsUrl("https://h.example/play?f=x.m3u8"))
        assertFalse(StreamPlayerFactory.isHlsUrl("https://h.example/live.ts"))
        assertFalse(StreamPlayerFactory.isHlsUrl("https://h.example/m3u/live.mp4"))
    }
}
