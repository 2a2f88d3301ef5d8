/*
 * Plain JUnit checks, without Robolectric, of M3uParser.parse on a mixed playlist and of the cases
 * in which M3uViewCache.isUsable accepts a view snapshot.
 */
package tv.zenvilio.litriptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class M3uRulesTest {

    @Test
    fun parserReadsAttributesNamesAndLooseUrls() {
        // Mixes CRLF endings, an upper-case TVG-ID, an empty tvg-logo, a comma inside the title,
        // an EXTVLCOPT line, a blank line, a URL with no EXTINF, and an EXTINF with an empty
        // title.
        val text = "#EXTM3U\r\n" +
            "#EXTINF:-1 TVG-ID=\"la1.es\" tvg-name=\"La 1\" tvg-logo=\"\" group-title=\"Generalistas\",Canal, La 1 HD\r\n" +
            "#EXTVLCOPT:http-user-agent=x\r\n" +
            "https://h.example/la1.m3u8\r\n" +
            "\r\n" +
            "https://h.example/loose.ts\r\n" +
            "#EXTINF:-1 group-title=\"Cine\",\r\n" +
            "https://h.example/noname.ts\r\n"
        // The title is taken after the last comma, the empty logo becomes null, attribute names
        // match in any case, and a loose URL becomes a channel named by its URL in group "Otros".
        assertEquals(
            listOf(
                IptvChannel("La 1 HD", "https://h.example/la1.m3u8", "Generalistas", null, "la1.es", "La 1"),
                IptvChannel("https://h.example/loose.ts", "https://h.example/loose.ts", "Otros"),
                IptvChannel("Canal", "https://h.example/noname.ts", "Cine")
            ),
            M3uParser.parse(text)
        )
    }

    /**
     * A snapshot stamped ageMs ago, with the given base hash and logo and group versions.
     */
    private fun snap(sha: String = "abc", ageMs: Long = 0, logos: String = "", groups: String = "") =
        M3uViewCache.ViewSnapshot(emptyList(), System.currentTimeMillis() - ageMs, sha, logos, groups)

    @Test
    fun viewSnapshotUsableOnlyForTheSameBaseWithinTheTtl() {
        val ttl = 60_000L
        assertTrue(M3uViewCache.isUsable(snap(), "abc", ttl, "v1", "g1"))
        assertFalse(M3uViewCache.isUsable(snap(), "other", ttl, null, null))
        assertFalse(M3uViewCache.isUsable(snap(ageMs = ttl + 1_000), "abc", ttl, null, null))
        // A version mismatch counts only when both sides are set.
        assertFalse(M3uViewCache.isUsable(snap(logos = "v0"), "abc", ttl, "v1", null))
        assertFalse(M3uViewCache.isUsable(snap(groups = "g0"), "abc", ttl, null, "g1"))
        // A blank logos version counts as unset, so neither stored version v0 nor g0 is compared.
        assertTrue(M3uViewCache.isUsable(snap(logos = "v0", groups = "g0"), "abc", ttl, " ", null))
    }
}
