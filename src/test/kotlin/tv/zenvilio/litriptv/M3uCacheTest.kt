/*
 * Exercises M3uCache with the stub server serving one list file. getTextCached pairs the text with
 * a flag that is true when the text came from the cache. getChannelsCached returns parsed channels
 * with two flags, and refreshNow and getParsedSnapshot replace and read the stored snapshot. The
 * last test checks that cleanup keeps only the newest eight cached lists; it relies on
 * Served.fresh resetting lastCleanupAtMs so that cleanup runs.
 */
package tv.zenvilio.litriptv

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** M3uCache against the stand-in: TTL, fallback to the cached text, refresh and cleanup. */
@RunWith(RobolectricTestRunner::class)
class M3uCacheTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val url = "https://iptv-worker.example/l.m3u"
    private val day = 24L * 60 * 60 * 1000

    private fun m3u(vararg names: String) = "#EXTM3U\n" + names.joinToString("") { "#EXTINF:-1,$it\nhttps://h.example/$it\n" }

    @Test
    fun textIsCachedForTheTtlAndServedWhenTheNetworkFails() {
        val data = Served.fresh().put("l.m3u", m3u("A"))
        // The first call fetches A (false); the next call within the day serves the cached A
        // (true) although B is now served.
        assertEquals(m3u("A") to false, M3uCache.getTextCached(ctx, url, day))
        data.put("l.m3u", m3u("B"))
        assertEquals(m3u("A") to true, M3uCache.getTextCached(ctx, url, day))
        // A zero TTL forces a fetch of B; once the file is gone the 404 falls back to the cached
        // B, flagged true.
        assertEquals(m3u("B") to false, M3uCache.getTextCached(ctx, url, 0))
        File(data, "l.m3u").delete()
        assertEquals(m3u("B") to true, M3uCache.getTextCached(ctx, url, 0))
        // With nothing cached for this URL, the 404 surfaces as an IOException whose message holds
        // the code.
        try {
            M3uCache.getTextCached(ctx, "https://iptv-worker.example/none.m3u", day)
            throw AssertionError("expected the network error")
        } catch (e: IOException) {
            assertTrue(e.message!!.contains("404"))
        }
    }

    @Test
    fun aStaleListIsReturnedAndRefreshedWithANewHash() {
        val data = Served.fresh().put("l.m3u", m3u("A"))
        // A fresh fetch sets both flags false; with a zero TTL and a changed file, the old
        // channels come back with both flags true.
        assertEquals(Triple(M3uParser.parse(m3u("A")), false, false), M3uCache.getChannelsCached(ctx, url, day))
        val first = M3uCache.getParsedSnapshot(ctx, url)!!
        data.put("l.m3u", m3u("B"))
        assertEquals(Triple(first.channels, true, true), M3uCache.getChannelsCached(ctx, url, 0))

        // refreshNow returns true when the fetched text differs and stores a snapshot with a new
        // SHA-1; run again on unchanged text, it returns false.
        assertTrue(M3uCache.refreshNow(ctx, url))
        val second = M3uCache.getParsedSnapshot(ctx, url)!!
        assertEquals(listOf("B"), second.channels.map { it.name })
        assertTrue(first.textSha1 != second.textSha1)
        val view = M3uViewCache.ViewSnapshot(first.channels, System.currentTimeMillis(), first.textSha1, "", "")
        // A view snapshot built on the first hash is unusable against the second, even though it
        // was just made.
        assertFalse(M3uViewCache.isUsable(view, second.textSha1, day, null, null))
        assertFalse(M3uCache.refreshNow(ctx, url))
    }

    @Test
    fun cleanupKeepsTheNewestEightLists() {
        Served.fresh().put("l.m3u", m3u("A"))
        val dir = File(ctx.filesDir, "m3u_cache").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // Ten 40-digit hex names, 1 to 10; their meta files hold times from 10 minutes ago down to
        // 1 minute ago, so the first two are the oldest.
        val hashes = (0 until 10).map { "%040x".format(it + 1) }
        hashes.forEachIndexed { i, h ->
            File(dir, "m3u_$h.meta").writeText((now - (10 - i) * 60_000L).toString())
            File(dir, "m3u_$h.txt").writeText("x")
        }
        M3uCache.getChannelsCached(ctx, url, day)
        // Characters 4 to 44 of "m3u_<hash>.meta" are the hash; the intersection leaves out the
        // files written for url itself.
        val left = dir.list()!!.map { it.substring(4, 44) }.toSet()
        assertEquals(hashes.drop(2).toSet(), left.intersect(hashes.toSet()))
    }
}
