/*
 * Keeps a persistent map from normalized channel keys to logo URLs, stored as one JSON object in a
 * private SharedPreferences file. updateFromChannels learns logos from channels that have one.
 * inferLogosForChannels and findLogoForChannel fill gaps by looking up the same keys. Every public
 * call reloads and parses the whole JSON, and each save stamps a timestamp that getVersion
 * returns.
 */
package tv.zenvilio.litriptv

import android.content.Context

import org.json.JSONObject

/**
 * ChannelMetaCache
 * ----------------
 * Guarda y reutiliza metadatos "baratos" ya enriquecidos de canales:
 * - logos
 *
 * Beneficios:
 * - Al entrar a un grupo, si la M3U no trae logo, podemos rellenarlo desde caché.
 */
object ChannelMetaCache {

    private const val PREF = "zenvilio_channel_meta_cache"
    private const val KEY_LOGOS = "logos_json"
    private const val KEY_VERSION = "logos_version_ts"

    /**
     * Reduces a name or id to a lookup key by dropping a leading country tag, parenthesized text
     * and quality tags, then applying XmlTvLiteParser.normalizeName; for example "ES | La 1
     * (backup) HD" becomes "La 1" before that call.
     */
    private fun normalizeLoose(raw: String): String {
        // normalizeName + quita el prefijo "es" si len>4
        var t = raw.trim()
        t = t.replace(Regex("^\\s*(ES|ESP|ESPAÑA|ESPANA|SPAIN)\\s*(\\||:|-)\\s*", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\([^)]*\\)"), " ")
        t = t.replace(Regex("\\b(HD|FHD|UHD|4K|SD|720P|1080P|2160P|720|1080|2160)\\b", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        val key = XmlTvLiteParser.normalizeName(t)
        // A leading "es" is cut only from keys longer than four characters, so a short key keeps
        // it.
        return if (key.startsWith("es") && key.length > 4) key.removePrefix("es") else key
    }

    private fun loadLogos(ctx: Context): MutableMap<String, String> {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_LOGOS, "{}") ?: "{}"
        // A missing or unparsable stored value yields an empty map instead of an exception.
        val obj = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        val out = HashMap<String, String>()
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = obj.optString(k, "")
            if (k.isNotBlank() && v.isNotBlank()) out[k] = v
        }
        return out
    }

    private fun saveLogos(ctx: Context, map: Map<String, String>) {
        // Limita a 2500 entradas
        val obj = JSONObject()
        var count = 0
        for ((k, v) in map) {
            // Entries beyond 2500 are dropped in HashMap iteration order, so which ones survive is
            // not controlled.
            if (count >= 2500) break
            obj.put(k, v)
            count++
        }
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit()
            .putString(KEY_LOGOS, obj.toString())
            .putLong(KEY_VERSION, System.currentTimeMillis())
            .apply()
    }

    fun getVersion(ctx: Context): Long {
        // Returns 0 until the first save.
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_VERSION, 0L)
    }

    /**
     * Alimenta el caché con los logos de los canales recibidos.
     */
    fun updateFromChannels(ctx: Context, channels: List<IptvChannel>) {
        val logos = loadLogos(ctx)
        var changed = false

        for (ch in channels) {
            val logo = ch.logoUrl?.trim().orEmpty()
            if (logo.isNotBlank()) {
                // The set removes duplicate keys and keeps the priority order tvgId, tvgName,
                // name.
                val keys = LinkedHashSet<String>()
                ch.tvgId?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
                ch.tvgName?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
                keys.add(normalizeLoose(ch.name))

                for (k in keys) {
                    if (k.isBlank()) continue
                    // Only a differing value marks the map changed, so unchanged input causes no
                    // write; when channels share a key, the last one processed wins.
                    if (logos[k] != logo) {
                        logos[k] = logo
                        changed = true
                    }
                }
            }

        }

        if (changed) saveLogos(ctx, logos)
    }

    fun inferLogosForChannels(ctx: Context, channels: List<IptvChannel>): List<IptvChannel> {
        // An empty list returns at once without reading preferences.
        if (channels.isEmpty()) return channels
        val logos = loadLogos(ctx)

        return channels.map { ch ->
            if (ch.logoUrl.isNullOrBlank()) {
                val keys = LinkedHashSet<String>()
                ch.tvgId?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
                ch.tvgName?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
                keys.add(normalizeLoose(ch.name))

                var logo: String? = null
                for (k in keys) {
                    val v = logos[k]
                    if (!v.isNullOrBlank()) {
                        logo = v
                        break
                    }
                }
                if (logo != null) ch.copy(logoUrl = logo) else ch
            } else {
                ch
            }
        }
    }

    fun findLogoForChannel(ctx: Context, ch: IptvChannel): String? {
        val logos = loadLogos(ctx)
        val keys = LinkedHashSet<String>()
        ch.tvgId?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
        ch.tvgName?.takeIf { it.isNotBlank() }?.let { keys.add(normalizeLoose(it)) }
        keys.add(normalizeLoose(ch.name))
        for (k in keys) {
            val v = logos[k]
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

}
