/*
 * Checks how channel rows get their logos and the name rules behind logo lookup. The first test
 * serves a logos map and an M3U list from the stub server's folder and opens the browser in ES
 * mode. It waits until the row's own tvg-logo, the mapped logo and the logo of a row in another
 * group have been requested, then checks that a row with no source shows the placeholder drawable.
 * The second test checks LogoAliases and LogoName.buildCandidates on fixed inputs, then
 * LogosRepository lookups after a refresh against a served map.
 */
package tv.zenvilio.litriptv

import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Channel logos: the row's own logo, the worker's map, ChannelMetaCache, the placeholder. */
@RunWith(RobolectricTestRunner::class)
class LogosTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val host = "https://logos.worker.example"

    private fun item(group: String, name: String, logo: String? = null) =
        "#EXTINF:-1 " + (logo?.let { "tvg-logo=\"$host/$it\" " } ?: "") + "group-title=\"$group\",$name\nhttps://h.example/${name.length}.ts\n"

    @Test
    fun rowsLoadTheirOwnTheMapsOrTheCachedLogoElseThePlaceholder() {
        Served.fresh()
            .put("logos.json", """{"version":"1","items":{"antena 3":"$host/map.png"}}""")
            .put("mix.m3u", "#EXTM3U\n" + item("ES: TV", "ES: Propio", "own.png") + item("ES: TV", "ES: Antena 3") +
                item("ES: TV", "ES: La 1 HD") + item("ES: TV", "ES: Sin Logo") + item("Other", "La 1", "la1.png"))
        val a = openBrowser("https://iptv-worker.example/mix.m3u", "ES")
        // The own logo of "ES: Propio", the mapped logo for "ES: Antena 3", and the own logo of
        // "La 1" in group Other.
        val logos = listOf("GET logos.worker.example/own.png", "GET logos.worker.example/map.png", "GET logos.worker.example/la1.png")
        // The wait's timeout is swallowed so that the assertion below fails with the recorded
        // request list as its message.
        runCatching { waitFor("the logos") { StubServer.requests.containsAll(logos) } }
        assertTrue(StubServer.requests.toString(), StubServer.requests.containsAll(logos))

        // The shown name has lost its "ES: " prefix in ES mode; single fails if no row or several
        // rows match.
        val sinLogo = a.rows(R.id.rvChannels).single { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sin Logo" }
        // createdFromResId tells the placeholder resource apart from a downloaded image.
        assertEquals(R.drawable.ic_logo_placeholder, shadowOf(sinLogo.findViewById<ImageView>(R.id.ivLogo).drawable).createdFromResId)
    }

    @Test
    fun aliasesCandidatesAndBuckets() = runBlocking {
        // "ES| " and quality tags such as "HD" and "(VIP)" are dropped before aliasing, "DAZN: F1"
        // loses its colon, and an unmatched short code such as "A3S" comes back as given.
        assertEquals("Movistar Liga", LogoAliases.alias("ES| M+ Liga"))
        assertEquals("Movistar Liga", LogoAliases.alias("M.Liga"))
        assertEquals("Antena 3", LogoAliases.alias("A3 HD"))
        assertEquals("A3S", LogoAliases.alias("A3S"))
        assertEquals("La 1", LogoAliases.alias("La 1 HD (VIP)"))
        assertEquals("DAZN F1", LogoAliases.alias("DAZN: F1"))

        // Candidates are lower-cased with the prefix and tags removed, and shortened from the end
        // one word at a time; "&" becomes "and", a two-word name gives only itself, the seven-word
        // name gives two forms, and a blank name gives none.
        assertEquals(listOf("movistar ficcion 7 hd", "movistar ficcion 7", "movistar ficcion"), LogoName.buildCandidates("ES| Movistar Ficcion 7 HD"))
        assertEquals(listOf("canal 1000"), LogoName.buildCandidates("Canal 1000"))
        assertEquals(listOf("love and nature"), LogoName.buildCandidates("UK: Love & Nature [HEVC]"))
        assertEquals(listOf("a b c d e f g", "a b c d e f"), LogoName.buildCandidates("a b c d e f g"))
        assertEquals(emptyList<String>(), LogoName.buildCandidates("  "))

        // The only Movistar key is "movistar ficcion hd extra", yet "M+ Ficcion" finds it, and
        // "TVE1 HD" finds the "la 1" entry, so lookup is not an exact key match; reversed word
        // order finds nothing.
        Served.fresh().put("logos.json", """{"version":"1","items":{"movistar ficcion hd extra":"$host/mf.png","la 1":"$host/la1.png"}}""")
        val repo = LogosRepository.get(ctx)
        // True because Served.fresh dropped the repository instance, so this is its first load.
        assertTrue(repo.refreshIfNeeded())
        assertEquals("$host/mf.png", repo.findLogoForChannelName("M+ Ficcion"))
        assertEquals("$host/la1.png", repo.findLogoForChannelName("TVE1 HD"))
        assertNull(repo.findLogoForChannelName("Ficcion Movistar"))
    }
}
