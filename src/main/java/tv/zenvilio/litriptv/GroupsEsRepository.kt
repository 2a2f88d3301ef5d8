package tv.zenvilio.litriptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * GroupsEsRepository
 *
 * Gestión de versión + descarga completa del JSON.
 *
 * Reglas:
 *  - Endpoint: GET del JSON completo.
 *  - HEAD del mismo endpoint para saber qué ETag/versión hay publicado.
 *  - Si la versión local coincide con la remota y ya hay reglas en memoria -> NO descargar.
 *  - Guarda en SharedPreferences: version, updatedAt, fallback, rulesJson.
 */
class GroupsEsRepository private constructor(private val ctx: Context) {

    companion object {
        private const val TAG = "GroupsEsRepo"
        private const val PREFS = "zenvilio_groups_es"

        private const val KEY_VERSION = "version"
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_FALLBACK = "fallback"
        private const val KEY_RULES_JSON = "rulesJson"

        @Volatile private var instance: GroupsEsRepository? = null

        fun get(context: Context): GroupsEsRepository {
            return instance ?: synchronized(this) {
                // paréntesis para que no nos líe la asignación en la expresión
                instance ?: (GroupsEsRepository(context.applicationContext).also { instance = it })
            }
        }
    }

    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Rule(
        val group: String,
        val match: List<String>
    )

    @Volatile private var version: String? = null
    @Volatile private var updatedAt: String? = null
    @Volatile private var fallback: String = "Otros"

    /** Reglas ya parseadas y listas para resolver grupo. */
    @Volatile private var rules: List<Rule> = emptyList()

    init {
        loadFromDisk()
    }

    fun currentVersion(): String? = version

    /** Deja las reglas listas: descarga completa si falta algo, si no comprueba si hay versión nueva. */
    suspend fun ensureReady(): Boolean = withContext(Dispatchers.IO) {
        // Si no hay versión o no hay reglas, descarga completo.
        if (version.isNullOrBlank() || rules.isEmpty()) {
            // If this fails, rules stay empty and resolveGroup returns the fallback for every
            // name.
            return@withContext downloadFull()
        }

        // Si hay algo, comprobamos si hay versión nueva sin descargar (HEAD).
        refreshIfNeeded()
        // Returns true even if the refresh failed, because the stored rules are still usable.
        true
    }

    /**
     * Comprueba si el Worker publicó una versión distinta a la local.
     * Si es igual -> no descarga.
     * Si es distinta -> descarga completo y actualiza.
     */
    suspend fun refreshIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        try {
            val headers = Net.headHeaders(Config.GROUPS_ES_URL)
            val remoteEtag = headers["etag"]?.trim()?.trim('"')
            // With no ETag there is nothing to compare, so the stored rules stay as they are.
            if (remoteEtag.isNullOrBlank()) return@withContext false

            val local = version
            // The response ETag is compared with the "version" field read from the JSON body, so
            // the download is skipped only when the server makes both equal and rules are loaded.
            if (local != null && remoteEtag == local && rules.isNotEmpty()) {
                return@withContext false
            }

            return@withContext downloadFull()
        } catch (e: Throwable) {
            Log.w(TAG, "refreshIfNeeded failed: ${e.message}")
            false
        }
    }

    /** Resuelve el grupo usando las reglas cargadas. */
    fun resolveGroup(channelName: String): String {
        val n = normalize(channelName)
        // A name made only of punctuation or spaces normalizes to blank and gets the fallback.
        if (n.isBlank()) return fallback
        for (r in rules) {
            // Matching is by substring, so a short key also matches inside longer words, and the
            // first rule in list order wins.
            if (r.match.any { k -> k.isNotBlank() && n.contains(k) }) {
                return r.group
            }
        }
        return fallback
    }

    fun fallbackGroup(): String = fallback

    // ---------------------------------------------------------------------
    // Persistencia
    // ---------------------------------------------------------------------

    private fun loadFromDisk() {
        try {
            version = prefs.getString(KEY_VERSION, null)
            updatedAt = prefs.getString(KEY_UPDATED_AT, null)
            fallback = prefs.getString(KEY_FALLBACK, "Otros") ?: "Otros"
            val rulesJson = prefs.getString(KEY_RULES_JSON, null)
            if (!rulesJson.isNullOrBlank()) {
                val arr = JSONArray(rulesJson)
                rules = parseRules(arr)
            }
        } catch (e: Throwable) {
            // Corrupt stored JSON resets everything, so the next ensureReady does a full download.
            Log.w(TAG, "loadFromDisk failed: ${e.message}")
            // No petamos la app por esto
            version = null
            updatedAt = null
            fallback = "Otros"
            rules = emptyList()
        }
    }

    private fun persist(ver: String, upd: String?, fb: String, rulesArr: JSONArray) {
        try {
            prefs.edit()
                .putString(KEY_VERSION, ver)
                .putString(KEY_UPDATED_AT, upd)
                .putString(KEY_FALLBACK, fb)
                .putString(KEY_RULES_JSON, rulesArr.toString())
                .apply()
        } catch (e: Throwable) {
            Log.w(TAG, "persist failed: ${e.message}")
        }
        // actualiza memoria
        version = ver
        updatedAt = upd
        fallback = fb
        // Rules with no usable keys are dropped here, so rules.size can be smaller than the array.
        rules = parseRules(rulesArr)
    }

    // ---------------------------------------------------------------------
    // Descarga completa
    // ---------------------------------------------------------------------

    private suspend fun downloadFull(): Boolean = withContext(Dispatchers.IO) {
        try {
            val txt = Net.getText(Config.GROUPS_ES_URL)
            val obj = JSONObject(txt)

            val ver = obj.optString("version", "").trim()
            // Without a version nothing is saved and the current memory and disk state stay as
            // they were.
            if (ver.isBlank()) {
                Log.w(TAG, "downloadFull: missing version")
                return@withContext false
            }

            val upd = obj.optString("updatedAt", "").takeIf { it.isNotBlank() }
            // A blank fallback in the JSON falls back to "Otros".
            val fb = obj.optString("fallback", "Otros").takeIf { it.isNotBlank() } ?: "Otros"
            val rulesArr = obj.optJSONArray("rules") ?: JSONArray()

            // Normaliza keys para matching rápido
            val normalizedArr = JSONArray()
            for (i in 0 until rulesArr.length()) {
                val r = rulesArr.optJSONObject(i) ?: continue
                val group = r.optString("group", "").trim()
                if (group.isBlank()) continue
                val matchArr = r.optJSONArray("match") ?: JSONArray()
                val normMatch = JSONArray()
                for (j in 0 until matchArr.length()) {
                    val k = matchArr.optString(j, "").trim()
                    if (k.isBlank()) continue
                    // Keys are stored already normalized, and parseRules does not normalize them
                    // again, so resolveGroup can compare them straight against the normalized
                    // channel name.
                    normMatch.put(normalize(k))
                }
                normalizedArr.put(
                    JSONObject().apply {
                        put("group", group)
                        put("match", normMatch)
                    }
                )
            }

            persist(ver, upd, fb, normalizedArr)
            Log.i(TAG, "Groups ES loaded: rules=${rules.size} version=$ver")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "downloadFull failed: ${e.message}")
            false
        }
    }

    private fun parseRules(arr: JSONArray): List<Rule> {
        val out = ArrayList<Rule>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val g = o.optString("group", "").trim()
            if (g.isBlank()) continue
            val mArr = o.optJSONArray("match") ?: JSONArray()
            val keys = ArrayList<String>(mArr.length())
            for (j in 0 until mArr.length()) {
                val k = mArr.optString(j, "").trim()
                if (k.isNotBlank()) keys.add(k)
            }
            if (keys.isNotEmpty()) out.add(Rule(g, keys))
        }
        return out
    }

    // ---------------------------------------------------------------------
    // Normalización
    // ---------------------------------------------------------------------
    private fun normalize(s: String): String {
        // Lowercase first and turn "&" into " and ", so "A&B" and "a and b" normalize to the same
        // text.
        var x = s.lowercase()
            .replace("&", " and ")
        // quita prefijos típicos, antes de que |, : y - pasen a ser espacios
        x = x.replace(Regex("^\\s*(es|esp|espana|españa|spain)\\s*(\\||:|-)\\s*"), "").trim()
        // NFD splits accented letters, and removing the combining marks turns "Película" into
        // "pelicula".
        x = Normalizer
            .normalize(x, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        x = x.replace(Regex("[\u2019'\".,;:()\\[\\]{}]"), " ")
        x = x.replace(Regex("[-_/|]+"), " ")
        // Collapse runs of whitespace so keys and names are joined by single spaces.
        x = x.replace(Regex("\\s+"), " ").trim()
        return x
    }
}
