/*
 * Drives the channel browser against playlists served by the stub server: groups, name ordering,
 * search, tuning in the embedded player, the activities it starts with their extras, playback
 * after a restart, the error and empty states, and a second open from the cache.
 */
package tv.zenvilio.litriptv

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The channel browser as the list picker opens it, against playlists that the stand-in serves. */
@RunWith(RobolectricTestRunner::class)
class IptvActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val list = "https://iptv-worker.example/list.m3u"
    /**
     * A minimal HLS media playlist, so the player's request for news.m3u8 gets a parsable answer.
     */
    private val hls = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg.ts\n"
    /**
     * Within Noticias the expected order is bbc News, CNN, Àlpha Noticias: names compare
     * lowercased, and à sorts after every ASCII letter, so the accented name comes last, yet
     * searching "alpha" still finds it.
     */
    private val playlist = """
        #EXTM3U
        #EXTINF:-1 tvg-id="news.uk" group-title="Noticias",bbc News
        https://iptv-worker.example/news.m3u8
        #EXTINF:-1 group-title="Cine",Zeta Cine
        https://iptv-worker.example/zeta.ts
        #EXTINF:-1 group-title="Noticias",Àlpha Noticias
        https://iptv-worker.example/alpha.m3u8
        #EXTINF:-1 group-title="Noticias",CNN
        https://iptv-worker.example/cnn.m3u8
    """.trimIndent()

    private fun open(url: String? = list) = openBrowser(url)

    private fun IptvActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun IptvActivity.waitForChannels(expected: List<String>) {
        runCatching { waitFor("channels") { names(R.id.rvChannels, R.id.tvName) == expected } }
        assertEquals(expected, names(R.id.rvChannels, R.id.tvName))
    }

    @Test
    fun browseAGroupSearchAndTuneAChannel() {
        Served.fresh().put("list.m3u", playlist).put("news.m3u8", hls)
        val c = browser(list)
        val a = c.get()
        assertEquals("IPTV — Demo", a.text(R.id.tvHeader))
        waitFor("groups") { a.names(R.id.rvGroups, R.id.tvGroup) == listOf("Todos", "Cine", "Noticias") }

        a.rows(R.id.rvGroups)[2].performClick()
        a.waitForChannels(listOf("bbc News", "CNN", "Àlpha Noticias"))

        a.findViewById<EditText>(R.id.etSearch).setText("alpha")
        a.waitForChannels(listOf("Àlpha Noticias"))
        a.findViewById<ImageButton>(R.id.btnClearSearch).performClick()
        a.waitForChannels(listOf("bbc News", "CNN", "Àlpha Noticias"))

        val player = a.findViewById<PlayerView>(R.id.playerView)
        player.performClick()
        assertEquals("Selecciona un canal primero", ShadowToast.getTextOfLatestToast())

        // Focusing a row, not clicking it, tunes the embedded player, requests the stream and
        // marks the row selected.
        a.rows(R.id.rvChannels)[0].requestFocus()
        waitFor("the channel tuned") { player.player?.currentMediaItem?.localConfiguration?.uri?.toString() == "https://iptv-worker.example/news.m3u8" }
        waitFor("the stream requested") { StubServer.requests.contains("GET iptv-worker.example/news.m3u8") }
        waitFor("the row selected") { a.rows(R.id.rvChannels)[0].isSelected }
        assertEquals("bbc News", a.text(R.id.tvEpgChannel))

        player.performClick()
        val fs = shadowOf(a).nextStartedActivity
        assertEquals(PlayerFullscreenActivity::class.java.name, fs.component!!.className)
        assertEquals("https://iptv-worker.example/news.m3u8", fs.getStringExtra("stream_url"))
        assertEquals("bbc News", fs.getStringExtra("channel_name"))

        a.findViewById<View>(R.id.epgPanel).performClick()
        val epg = shadowOf(a).nextStartedActivity
        assertEquals(EpgFullscreenActivity::class.java.name, epg.component!!.className)
        assertEquals(listOf("bbc News", "news.uk", ""), listOf("channel_name", "tvg_id", "tvg_name").map { epg.getStringExtra(it) })

        // Clicking a row opens the full-screen player for CNN directly, while the embedded player
        // keeps news, as the check after the restart shows.
        a.rows(R.id.rvChannels)[1].performClick()
        assertEquals("https://iptv-worker.example/cnn.m3u8", shadowOf(a).nextStartedActivity.getStringExtra("stream_url"))

        // Back from the full-screen player, the tuned channel plays again in a new player.
        val released = player.player
        // The player instance must differ afterwards, while the stream and playWhenReady come back
        // unchanged.
        c.pause().stop().restart().start().resume()
        val again = player.player!!
        assertNotSame(released, again)
        assertEquals("https://iptv-worker.example/news.m3u8", again.currentMediaItem?.localConfiguration?.uri?.toString())
        assertTrue(again.playWhenReady)
    }

    @Test
    fun noUrlEmptyListAndFailedDownload() {
        val data = Served.fresh().put("empty.m3u", "#EXTM3U\n")
        // With no list URL the browser shows Error and a toast, and the EPG panel refuses as the
        // player does before a channel is tuned.
        val none = open(url = null)
        assertEquals("Error", none.text(R.id.tvNow))
        assertEquals("No llegó la URL de la lista", ShadowToast.getTextOfLatestToast())
        none.findViewById<View>(R.id.epgPanel).performClick()
        assertEquals("Selecciona un canal primero", ShadowToast.getTextOfLatestToast())

        val empty = open("https://iptv-worker.example/empty.m3u")
        waitFor("the empty list") { empty.text(R.id.tvNow) == "Lista vacía" }

        File(data, "empty.m3u").delete()
        // No file answers missing.m3u, so the download fails and the status reads Error cargando
        // lista.
        val failed = open("https://iptv-worker.example/missing.m3u")
        waitFor("the error") { failed.text(R.id.tvNow) == "Error cargando lista" }
    }

    @Test
    fun aSecondOpenUsesTheCacheAndTheSnapshotWithoutTheServer() {
        val data = Served.fresh().put("list.m3u", playlist)
        // The first open fills M3uViewCache for the default WORLD mode; with the served list
        // deleted and the log cleared, a second open must show the same channels without asking
        // for list.m3u.
        open().waitForChannels(listOf("bbc News", "CNN", "Zeta Cine", "Àlpha Noticias"))
        assertTrue(M3uViewCache.read(ctx, list, "WORLD") != null)

        File(data, "list.m3u").delete()
        StubServer.requests.clear()
        open().waitForChannels(listOf("bbc News", "CNN", "Zeta Cine", "Àlpha Noticias"))
        assertTrue(StubServer.requests.toString(), StubServer.requests.none { it.contains("list.m3u") })
    }
}
