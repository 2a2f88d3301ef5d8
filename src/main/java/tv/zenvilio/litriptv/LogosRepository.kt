/*
 * Keeps a map from channel name to logo URL. The map is loaded from shared preferences when the
 * singleton is built and is replaced when refreshIfNeeded downloads a newer payload from the
 * worker endpoint. Each replacement swaps in a new map and rebuilds the bucket index from its keys
 * before the version is recorded, so readers take one volatile reference and never see a
 * half-filled map. findLogoForChannelName first tries exact candidate keys, then falls back to
 * prefix matches within the same bucket.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ✅ Caché en disco para mapa canal -> URL de logo.
 * ✅ Origen de datos: endpoint del Worker:
 *    - HEAD al endpoint -> lee ETag
 *    - Si cambió ETag: GET al endpoint
 */
class LogosRepository private constructor(private val appContext: Context) {

    /**
     * Holds the version, update time and raw items JSON that loadFromDisk reads back on the next
     * start.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Replaced as a whole and never changed after it is published; readers copy the reference into
     * a local before using it.
     */
    @Volatile private var map: HashMap<String, String> = HashMap()

    /**
     * Groups map keys by LogoName.bucket so the prefix fallback only scans keys that share a
     * bucket; it must be rebuilt every time map changes.
     */
    @Volatile private var indexBuckets: HashMap<String, MutableList<String>> = HashMap()

    /**
     * Compared against the ETag and the payload version to decide whether a download can be
     * skipped.
     */
    @Volatile private var version: String? = null
    @Volatile private var updatedAt: String? = null

    fun currentVersion(): String? = version
    fun currentUpdatedAt(): String? = updatedAt

    companion object {
        private const val TAG = "LogosRepository"

        private const val WORKER_URL = "https://logos.worker.example/"

        private const val PREFS = "zenvilio_logos_worker"

        private const val KEY_VERSION = "version"
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_ITEMS_JSON = "itemsJson"

        @Volatile private var instance: LogosRepository? = null

        /**
         * Double-checked locking: the instance is loaded from disk before it is published, so no
         * caller gets a repository whose disk cache has not been read yet.
         */
        fun get(context: Context): LogosRepository {
            return instance ?: synchronized(this) {
                instance ?: LogosRepository(context.applicationContext).also {
                    it.loadFromDisk()
                    instance = it
                }
            }
        }
    }

    /**
     * Any parse failure resets all state to empty, so a corrupt cache makes the next refresh
     * download instead of skipping.
     */
    private fun loadFromDisk() {
        try {
            version = prefs.getString(KEY_VERSION, null)
            updatedAt = prefs.getString(KEY_UPDATED_AT, null)
            val itemsJson = prefs.getString(KEY_ITEMS_JSON, null)
            // If the items are missing or blank, version and updatedAt are still kept but map
            // stays empty; refreshIfNeeded then downloads, because both of its skips need a
            // non-empty map.
            if (!itemsJson.isNullOrBlank()) {
                val obj = JSONObject(itemsJson)
                val it = obj.keys()
                val tmp = HashMap<String, String>(obj.length())
                while (it.hasNext()) {
                    val k = it.next()
                    val v = obj.optString(k, "")
                    // Entries with a blank key or value are dropped, e.g. {"A":"", "":"x"} gives
                    // an empty map.
                    if (k.isNotBlank() && v.isNotBlank()) tmp[k] = v
                }
                map = tmp
                rebuildIndex()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadFromDisk error: ${e.message}", e)
            version = null
            updatedAt = null
            map = HashMap()
            rebuildIndex()
        }
    }

    /**
     * Reads map once into a local so the index comes from a single snapshot; on any error the
     * index is emptied and only exact lookups keep working.
     */
    private fun rebuildIndex() {
        try {
            val m = map
            if (m.isEmpty()) {
                indexBuckets = HashMap()
                return
            }
            val idx = HashMap<String, MutableList<String>>(512)
            for (k in m.keys) {
                val b = LogoName.bucket(k)
                idx.getOrPut(b) { ArrayList() }.add(k)
            }
            indexBuckets = idx
        } catch (_: Exception) {
            indexBuckets = HashMap()
        }
    }

    /**
     * ✅ FAST CHECK: HEAD → si el ETag coincide con la versión guardada, no descargamos nada.
     * ✅ Si cambió, GET y guardamos en cache local.
     */
    suspend fun refreshIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when a new map was stored; false means unchanged, invalid payload or
        // error, and in each of these cases the previous map stays in use.
        try {
            val currentVersion = version

            // 1) HEAD (barato)
            val newEtag = try {
                // A failed HEAD gives null instead of aborting, so control falls through to the
                // GET.
                val headers = Net.headHeaders(WORKER_URL)
                // Strips whitespace and surrounding double quotes so a quoted ETag can equal the
                // unquoted stored version.
                headers["ETag"]?.trim()?.trim('"')
            } catch (_: Throwable) {
                null
            }

            // Si el HEAD funciona y no cambió el ETag, salimos rápido
            if (!newEtag.isNullOrBlank() && currentVersion != null && newEtag == currentVersion) {
                // Skips only when something is already loaded; an empty map with a matching
                // version still downloads.
                if (map.isNotEmpty()) return@withContext false
            }

            // 2) GET (payload)
            val raw = Net.getText(WORKER_URL)
            val root = JSONObject(raw)

            val newVersion = root.optString(KEY_VERSION, "").takeIf { it.isNotBlank() }
            val newUpdatedAt = root.optString(KEY_UPDATED_AT, "").takeIf { it.isNotBlank() }

            val itemsObj = root.optJSONObject("items")

            // A payload without items or version leaves map, index and the stored cache untouched.
            if (itemsObj == null || newVersion == null) {
                Log.e(TAG, "Worker payload inválido (sin version/items)")
                return@withContext false
            }

            // Covers a HEAD that failed or sent no ETag: the body's version still avoids
            // rebuilding an identical map.
            if (currentVersion != null && currentVersion == newVersion) {
                if (map.isNotEmpty()) return@withContext false
            }

            val tmp = HashMap<String, String>(itemsObj.length())
            val it2 = itemsObj.keys()
            while (it2.hasNext()) {
                val k = it2.next()
                val v = itemsObj.optString(k, "")
                if (k.isNotBlank() && v.isNotBlank()) tmp[k] = v
            }

            // Map and index are swapped before prefs and the version fields are written, so a
            // reader may briefly see new logos alongside the old version.
            map = tmp
            rebuildIndex()

            // apply writes asynchronously; a missing updatedAt is stored as an empty string, which
            // loadFromDisk later reads back as "" rather than null.
            prefs.edit()
                .putString(KEY_VERSION, newVersion)
                .putString(KEY_UPDATED_AT, newUpdatedAt ?: "")
                .putString(KEY_ITEMS_JSON, itemsObj.toString())
                .apply()
            version = newVersion
            updatedAt = newUpdatedAt

            Log.i(TAG, "Logos map actualizado. version=$newVersion items=${tmp.size}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "refreshIfNeeded error: ${e.message}", e)
            false
        }
    }

    /**
     * Candidates come from the aliased name; each one is looked up exactly first, and only if none
     * hits is it matched by prefix against the keys in its bucket.
     */
    fun findLogoForChannelName(channelName: String?): String? {
        if (channelName.isNullOrBlank()) return null
        val m = map
        if (m.isEmpty()) return null

        val aliased = LogoAliases.alias(channelName)
        val candidates = LogoName.buildCandidates(aliased)

        for (k in candidates) {
            m[k]?.let { return it }
        }

        val idx = indexBuckets
        if (idx.isNotEmpty()) {
            for (k in candidates) {
                val b = LogoName.bucket(k)
                val keys = idx[b] ?: continue

                for (key in keys) {
                    // A key matches when either string is a prefix of the other, e.g. candidate
                    // "abc" matches stored "abchd" and the reverse; the first hit wins, in the
                    // bucket list's order, which follows the map's key iteration order.
                    if (key != k && (key.startsWith(k) || k.startsWith(key))) {
                        m[key]?.let { return it }
                    }
                }
            }
        }

        return null
    }
}
