/*
 * Checks that GroupsEsRepository and LogosRepository reload only when the version served by the
 * stub server changes. Each test serves a JSON file whose "version" the server sends as its ETag,
 * and loads it. It then changes the content under the same version: refreshIfNeeded returns false
 * and keeps the old data. Finally it bumps the version, and the new data is taken.
 */
package tv.zenvilio.litriptv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** GroupsEsRepository and LogosRepository against the stand-in, through Net, as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class WorkerReposTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Rules JSON with a single rule sending names that match "La 1" to group, and "Otros" as the
     * fallback for everything else.
     */
    private fun groups(version: String, group: String) =
        """{"version":"$version","updatedAt":"2026-12-01","fallback":"Otros","rules":[{"group":"$group","match":["La 1"]}]}"""

    private fun logos(version: String, url: String) =
        """{"version":"$version","updatedAt":"2026-12-01","items":{"la 1":"$url"}}"""

    @Test
    fun groupsRulesFollowTheServedVersion() = runBlocking {
        val data = Served.fresh().put("groups_es.json", groups("v1", "Generalistas"))
        val repo = GroupsEsRepository.get(ctx)
        assertTrue(repo.ensureReady())
        // The prefixed, tagged "ES: La 1 HD" still resolves by the "La 1" rule, and an unmatched
        // name gets the fallback.
        assertEquals("Generalistas", repo.resolveGroup("ES: La 1 HD"))
        assertEquals("Otros", repo.resolveGroup("Cine Clásico"))

        data.put("groups_es.json", groups("v1", "Cambiado"))
        assertFalse(repo.refreshIfNeeded())
        assertEquals("Generalistas", repo.resolveGroup("La 1"))
        // A single GET of groups_es, the first load, so the same-version check did not download
        // the rules again.
        assertEquals(1, StubServer.requests.count { it == "GET iptv-worker.example/groups_es" })

        data.put("groups_es.json", groups("v2", "Cambiado"))
        assertTrue(repo.refreshIfNeeded())
        assertEquals("Cambiado", repo.resolveGroup("La 1"))
        assertEquals("v2", repo.currentVersion())
    }

    @Test
    fun logosMapFollowsTheServedVersion() = runBlocking {
        val data = Served.fresh().put("logos.json", logos("a", "https://logos.worker.example/la1.png"))
        val repo = LogosRepository.get(ctx)
        // Before any refresh the map is empty and the lookup returns null.
        assertNull(repo.findLogoForChannelName("La 1"))
        assertTrue(repo.refreshIfNeeded())
        assertEquals("https://logos.worker.example/la1.png", repo.findLogoForChannelName("La 1"))

        data.put("logos.json", logos("a", "https://logos.worker.example/new.png"))
        assertFalse(repo.refreshIfNeeded())
        assertEquals("https://logos.worker.example/la1.png", repo.findLogoForChannelName("La 1"))
        // A single GET of the logos root, from the first refresh; the same-version check made no
        // further GET.
        assertEquals(1, StubServer.requests.count { it == "GET logos.worker.example/" })

        data.put("logos.json", logos("b", "https://logos.worker.example/new.png"))
        assertTrue(repo.refreshIfNeeded())
        assertEquals("https://logos.worker.example/new.png", repo.findLogoForChannelName("La 1"))
    }
}
