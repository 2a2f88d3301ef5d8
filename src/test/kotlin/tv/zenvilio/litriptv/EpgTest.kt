/*
 * Exercises the EPG from XMLTV parsing through EpgRepository to the browser's NOW/NEXT panel and
 * EpgFullscreenActivity. The helpers build XMLTV text whose programme times are minute offsets
 * from one shared now, so each expected time comes from the same value the feed was built from.
 * Every test first calls Served.fresh() and puts the files its URLs name, such as config.json,
 * whose epg array lists feed URLs, and epg.xml; the stub server answers with them and logs each
 * request as "GET host/path".
 */
package tv.zenvilio.litriptv

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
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
import stubs.StubServer

/** The EPG: XMLTV parsing, EpgRepository against the stand-in, NOW/NEXT and the full-screen guide. */
@RunWith(RobolectricTestRunner::class)
class EpgTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Truncated to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000; XMLTV stamps carry only
     * seconds, so a parsed start can equal now exactly, as the parser test asserts.
     */
    private val now = System.currentTimeMillis() / 60_000 * 60_000
    private val min = 60_000L
    private val feed = "https://iptv-worker.example/epg.xml"

    /**
     * With zone "+0100" the clock reading is one hour later and ends in " +0100", so both forms
     * name the same instant.
     */
    private fun time(ms: Long, zone: String = "+0000") =
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT$zone") }.format(Date(ms))

    private fun channel(id: String, vararg names: String) =
        "<channel id=\"$id\">" + names.joinToString("") { "<display-name>$it</display-name>" } + "</channel>"

    /**
     * from and to are minutes relative to now, so prog(id, -30, 30, ...) airs from half an hour
     * before now to half an hour after; a null title or desc leaves that element out.
     */
    private fun prog(ch: String, from: Long, to: Long, title: String?, desc: String? = null) =
        "<programme channel=\"$ch\" start=\"${time(now + from * min)}\" stop=\"${time(now + to * min)}\">" +
            (title?.let { "<title>$it</title>" } ?: "") + (desc?.let { "<desc>$it</desc>" } ?: "") + "</programme>"

    private fun xmltv(vararg parts: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>${parts.joinToString("")}</tv>"

    private fun config(vararg urls: String) = """{"lists":[],"epg":[${urls.joinToString(",") { "{\"url\":\"$it\"}" }}]}"""

    /**
     * Four back-to-back hour-long programmes: at now, Antes has ended, Telediario airs and Cine is
     * next.
     */
    private val guide = xmltv(
        channel("la1.es", "La 1"),
        prog("la1.es", -90, -30, "Antes"),
        prog("la1.es", -30, 30, "Telediario", "Noticias del día"),
        prog("la1.es", 30, 90, "Cine"),
        prog("la1.es", 90, 150, "Concurso")
    )

    /**
     * Expected times are rendered as HH:mm in Europe/Madrid, so these assertions hold only while
     * the app shows times the same way.
     */
    private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Europe/Madrid") }.format(Date(ms))

    /**
     * Fails the test unless a new repository's ensureLoaded returns true; runBlocking is needed
     * because it suspends.
     */
    private fun loaded(xml: String): EpgRepository {
        Served.fresh().put("config.json", config(feed)).put("epg.xml", xml)
        return EpgRepository(ctx).also { assertTrue(runBlocking { it.ensureLoaded() }) }
    }

    @Test
    fun focusedChannelShowsNowAndNext() {
        // The list orders channels by name, so Desconocido, with no tvg-id, is row 0 and Primera
        // is row 1; its tvg-id "LA1.ES" differs in case from the guide's "la1.es" yet must still
        // match.
        Served.fresh().put("config.json", config(feed)).put("epg.xml", guide).put("l.m3u",
            "#EXTM3U\n#EXTINF:-1 tvg-id=\"LA1.ES\",Primera\nhttps://h.example/1.ts\n#EXTINF:-1,Desconocido\nhttps://h.example/2.ts\n")
        val a = openBrowser("https://iptv-worker.example/l.m3u")
        val rv = a.findViewById<RecyclerView>(R.id.rvChannels)
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        waitFor("the rows") { rv.findViewHolderForAdapterPosition(1) != null && EpgStore.get(ctx).isReady() }

        rv.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        // runCatching swallows a timed-out wait so the assertion below reports the text actually
        // shown.
        runCatching { waitFor("NOW") { text(R.id.tvNow) == "NOW: ${hhmm(now - 30 * min)}  Telediario" } }
        assertEquals("NOW: ${hhmm(now - 30 * min)}  Telediario", text(R.id.tvNow))
        assertEquals("NEXT: ${hhmm(now + 30 * min)}  Cine", text(R.id.tvNext))
        assertEquals("EPG: OK · Pulsa OK para info extendida", text(R.id.tvEpgStatus))

        rv.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        // Row 0 matches no guide channel, so the status switches and NOW falls back to a dash.
        waitFor("no match") { text(R.id.tvEpgStatus) == "EPG: no coincide" }
        assertEquals("NOW: —", text(R.id.tvNow))
    }

    private fun openGuide(name: String, tvgId: String = ""): EpgFullscreenActivity {
        val i = Intent(ctx, EpgFullscreenActivity::class.java).putExtra("channel_name", name).putExtra("tvg_id", tvgId).putExtra("tvg_name", "")
        return Robolectric.buildActivity(EpgFullscreenActivity::class.java, i).setup().get()
    }

    @Test
    fun fullScreenGuideListsTheDayAndShowsADescription() {
        Served.fresh().put("config.json", config(feed)).put("epg.xml", guide)
        val a = openGuide("La 1")
        val rv = a.findViewById<RecyclerView>(R.id.rvEpgFs)
        waitFor("the programmes") { rv.findViewHolderForAdapterPosition(2) != null }
        assertEquals("EPG: OK", a.findViewById<TextView>(R.id.tvEpgFsStatus).text.toString())
        val title = a.findViewById<TextView>(R.id.tvEpgFsTitle).text as Spanned
        // The title is the channel name, " - " and today's date as dd/MM/yyyy; exactly one colour
        // span must cover its first four characters, "La 1".
        assertEquals("La 1 - " + SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), title.toString())
        assertEquals(ContextCompat.getColor(a, R.color.iptv_accent), title.getSpans(0, 4, ForegroundColorSpan::class.java).single().foregroundColor)

        fun row(p: Int) = rv.findViewHolderForAdapterPosition(p)!!.itemView
        fun cell(p: Int, id: Int) = row(p).findViewById<TextView>(id).text.toString()
        // Antes ended half an hour before now, so only the three later programmes are listed.
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals(listOf("Telediario", "Cine", "Concurso"), (0..2).map { cell(it, R.id.tvEpgItemTitle) })
        assertEquals("${hhmm(now - 30 * min)} - ${hhmm(now + 30 * min)}", cell(0, R.id.tvEpgItemTime))
        val desc = a.findViewById<TextView>(R.id.tvEpgFsDesc)
        row(0).requestFocus()
        assertEquals("Noticias del día", desc.text.toString())
        row(1).requestFocus()
        assertEquals("Sin descripción", desc.text.toString())

        a.findViewById<View>(R.id.btnEpgFsClose).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fullScreenGuideWithoutMatchOrWithoutEpg() {
        Served.fresh().put("config.json", config(feed)).put("epg.xml", guide)
        val other = openGuide("Canal Inexistente")
        waitFor("no match") { other.findViewById<TextView>(R.id.tvEpgFsStatus).text.toString() == "EPG: no coincide" }

        Served.fresh().put("config.json", config())
        val none = openGuide("La 1")
        waitFor("no EPG") { none.findViewById<TextView>(R.id.tvEpgFsStatus).text.toString() == "EPG: no disponible" }
    }

    @Test
    fun parserKeepsTheWindowReadsOffsetsAndGzip() {
        val long = "x".repeat(500)
        // Offset is written in +0100 and must still start at now; Utc loses its zone suffix
        // through take(14) and has no stop; the rest probe the time window and a missing title.
        val xml = xmltv(
            channel("c", "C"),
            "<programme channel=\"c\" start=\"${time(now, "+0100")}\" stop=\"${time(now + 60 * min, "+0100")}\"><title>Offset</title><desc>$long</desc></programme>",
            "<programme channel=\"c\" start=\"${time(now + 60 * min).take(14)}\"><title>Utc</title></programme>",
            prog("c", -8 * 60, -7 * 60, "Too old"),
            prog("c", -7 * 60, -5 * 60 - 30, "Still in"),
            prog("c", 13 * 60, 14 * 60, "Too far"),
            prog("c", 10, 20, null)
        )
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(xml.toByteArray()) } }.toByteArray()
        val parsed = XmlTvLiteParser.parseGz(gz.inputStream(), now)
        assertEquals(mapOf("c" to listOf("C")), parsed.channelIdToNames)
        val p = parsed.programmesByChannelId.getValue("c")
        // Too old (ended 7 h before now), Too far (starts 13 h ahead) and the untitled programme
        // are dropped, while Still in, ending 5.5 h before now, is kept; the result is ordered by
        // start although the input put Still in last.
        assertEquals(listOf("Still in", "Offset", "Utc"), p.map { it.title })
        assertEquals(now, p[1].startMs)
        assertEquals(now + 60 * min, p[2].startMs)
        // With no stop attribute, stopMs is 0; the 500-character description is cut to 400.
        assertEquals(0L, p[2].stopMs)
        assertEquals(400, p[1].desc!!.length)
    }

    @Test
    fun matchingOrderTvgIdStrictLooseThenTokens() {
        val repo = loaded(xmltv(
            channel("la1.es", "La 1"), channel("la1hd", "La 1 HD"), channel("y", "La1"), channel("sexta", "LaSexta"),
            channel("rm", "Real Madrid TV"), prog("la1.es", -10, 10, "One"), prog("la1hd", -10, 10, "OneHd"), prog("y", -10, 10, "Y"), prog("sexta", -10, 10, "Sexta"), prog("rm", -10, 10, "Madrid")
        ))
        fun title(id: String?, name: String) = repo.getNowNext(id, null, name)?.now?.title
        assertEquals("One", title("LA1.ES", "Real Madrid TV"))
        // "La1 HD" goes to the channel shown as "La 1 HD" rather than to "La1", while "ES: La1
        // (HD)" goes to "La1".
        assertEquals("OneHd", title(null, "La1 HD"))
        assertEquals("Y", title(null, "ES: La1 (HD)"))
        assertEquals("Sexta", title(null, "ESLaSexta"))
        // "Real Madrid HD (backup)" shares Real and Madrid with Real Madrid TV and resolves there,
        // but "Madrid Noticias", sharing only Madrid, yields null.
        assertEquals("Madrid", title(null, "Real Madrid HD (backup)"))
        assertNull(repo.getNowNext(null, null, "Madrid Noticias"))
    }

    @Test
    fun nowNextWhenNothingAirs() {
        // The first programme starts an hour after now, so now is null and next is the earliest
        // upcoming one.
        val repo = loaded(xmltv(channel("c", "C"), prog("c", 60, 120, "Later"), prog("c", 120, 180, "Last")))
        val nn = repo.getNowNext("c", null, "")!!
        assertNull(nn.now)
        assertEquals("Later", nn.next!!.title)
    }

    @Test
    fun cacheSourceCheckFallbackFeedAndDailyRefresh() = runBlocking {
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(guide.toByteArray()) } }.toByteArray()
        // The first feed URL has no served file, so loading succeeds only by moving on to the
        // second, and the log proves the first was tried.
        val data = Served.fresh().put("config.json", config("https://iptv-worker.example/missing.xml", feed)).put("epg.xml", guide)
        File(data, "epg.xml.gz").writeBytes(gz)
        assertTrue(EpgRepository(ctx).ensureLoaded())
        assertTrue(StubServer.requests.contains("GET iptv-worker.example/missing.xml"))

        StubServer.requests.clear()
        // With the cache on disk, a new repository loads from it and another ensureLoaded makes no
        // request whose path contains epg.xml.
        val cached = EpgRepository(ctx)
        assertTrue(cached.loadFromCacheIfExists())
        assertTrue(EpgRepository(ctx).ensureLoaded())
        assertFalse(StubServer.requests.any { it.contains("epg.xml") })

        // The configured feed now differs from the cached source, so ensureLoaded fetches the .gz
        // one.
        data.put("config.json", config("$feed.gz"))
        assertTrue(EpgRepository(ctx).ensureLoaded())
        assertTrue(StubServer.requests.contains("GET iptv-worker.example/epg.xml.gz"))

        StubServer.requests.clear()
        assertFalse(cached.refreshIfDue())
        assertTrue(StubServer.requests.isEmpty())
        // epg_cache.meta holds "millis|source"; backdating the millis by exactly 86,400,000 ms,
        // one day, with the same source makes refreshIfDue fetch again and return true.
        File(ctx.filesDir, "epg_cache.meta").writeText("${System.currentTimeMillis() - 86_400_000L}|$feed.gz")
        assertTrue(cached.refreshIfDue())
        assertTrue(StubServer.requests.contains("GET iptv-worker.example/epg.xml.gz"))
    }
}
