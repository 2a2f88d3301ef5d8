/*
 * Checks ES mode: a playlist mixing Spanish and other channels is served with groups_es.json, and
 * the browser opened in "ES" mode must keep only channels judged Spanish, strip their prefixes and
 * place them in the rules' groups. The detection, stripping and group-resolving helpers are also
 * called directly.
 */
package tv.zenvilio.litriptv

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ES mode: Spanish channels only, cleaned, in the groups that the worker's rules give. */
@RunWith(RobolectricTestRunner::class)
class EsModeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val url = "https://iptv-worker.example/mix.m3u"
    /**
     * Version "7" is what the view cache records; Otros is the group for names that no rule
     * matches.
     */
    private val rules = """{"version":"7","fallback":"Otros","rules":[
        {"group":"Generalistas","match":["La 1","Antena 3"]},
        {"group":"Deportes","match":["deportes","la 1 deportes"]},
        {"group":"Cine & Series","match":["cine"]}]}"""

    private fun item(group: String, name: String) = "#EXTINF:-1 group-title=\"$group\",$name\nhttps://h.example/${name.hashCode()}.m3u8\n"

    private fun open() = openBrowser(url, "ES")

    @Test
    fun esModeShowsTheSpanishChannelsCleanedAndGrouped() {
        // Kept: 24 Horas by its ES: group and name, La 1 HD by its ES| name, Documental by ESP-,
        // Canal España Deportes by España in its name; BBC One and TF1 are dropped.
        Served.fresh().put("groups_es.json", rules).put("mix.m3u", "#EXTM3U\n" +
            item("ES: Noticias", "ES: 24 Horas") + item("", "ES| La 1 HD") + item("ESP-", "ESP- Documental") +
            item("UK", "BBC One") + item("Deportes", "Canal España Deportes") + item("FR", "TF1"))
        val a = open()
        val groups = listOf("Todos", "Deportes", "Generalistas", "Noticias", "Otros")
        runCatching { waitFor("groups") { a.names(R.id.rvGroups, R.id.tvGroup) == groups } }
        assertEquals(groups, a.names(R.id.rvGroups, R.id.tvGroup))
        assertEquals(listOf("24 Horas", "Canal España Deportes", "Documental", "La 1 HD"), a.names(R.id.rvChannels, R.id.tvName))
        // 24 Horas, which no rule matches, ends in Noticias, its source group without "ES: ",
        // while Documental, whose group "ESP-" leaves nothing, ends in Otros.
        assertEquals(listOf("Noticias", "Generalistas", "Otros", "Deportes"),
            listOf("24 Horas", "La 1 HD", "Documental", "Canal España Deportes").map { n -> a.viewChannels.first { it.name == n }.group })

        // The snapshot is kept per URL and mode, with the rules' version; no WORLD snapshot exists
        // for this URL.
        assertEquals("7", M3uViewCache.read(ctx, url, "ES")!!.groupsWorkerVersion)
        assertNull(M3uViewCache.read(ctx, url, "WORLD"))
    }

    @Test
    fun aListWithoutSpanishChannelsIsEmptyInEsMode() {
        Served.fresh().put("groups_es.json", rules).put("mix.m3u", "#EXTM3U\n" + item("UK", "BBC One") + item("Estonia", "ETV"))
        val a = open()
        waitFor("the empty list") { a.findViewById<TextView>(R.id.tvNow).text.toString() == "Lista vacía" }
    }

    @Test
    fun spainDetectionAndPrefixStripping() {
        // Built but not set up, so onCreate does not run; only the helper methods are called.
        val a = Robolectric.buildActivity(IptvActivity::class.java).get()
        fun es(group: String, name: String) = a.isSpainChannel(IptvChannel(name, "u", group))
        assertTrue(es("ES", "x"))
        assertTrue(es("España | Cine", "x"))
        assertTrue(es("españa", "x"))
        assertTrue(es("ESP: Cine", "x"))
        assertTrue(es("", "ES Noticias"))
        assertTrue(es("", "Canal España HD"))
        assertTrue(es("Spain Sports", "x"))
        assertFalse(es("Estonia", "ETV"))
        assertFalse(es("UK", "Respawn TV"))
        assertFalse(es("Latino", "Telemundo"))

        // A name loses its prefix only when a separator follows, so "ES Noticias" stays whole;
        // group stripping also trims spaces and may leave an empty string.
        assertEquals("Noticias", a.stripEsName("ES: Noticias"))
        assertEquals("ES Noticias", a.stripEsName("ES Noticias"))
        assertEquals("Cine", a.stripEsName("ESP-Cine"))
        assertEquals("Cine", a.stripEsGroup(" españa | Cine "))
        assertEquals("", a.stripEsGroup("ES|"))
    }

    @Test
    fun resolveGroupNormalisesAndTakesTheFirstRule() = runBlocking {
        Served.fresh().put("groups_es.json", rules)
        val repo = GroupsEsRepository.get(ctx)
        assertTrue(repo.ensureReady())
        assertEquals("Generalistas", repo.resolveGroup("ES: LA 1 (HD)"))
        assertEquals("Generalistas", repo.resolveGroup("La 1 Deportes"))
        assertEquals("Deportes", repo.resolveGroup("Teledeportes"))
        assertEquals("Cine & Series", repo.resolveGroup("Cíne-Clásico"))
        assertEquals("Otros", repo.resolveGroup("BBC One"))
        assertEquals("Otros", repo.resolveGroup(" :: "))
    }
}
