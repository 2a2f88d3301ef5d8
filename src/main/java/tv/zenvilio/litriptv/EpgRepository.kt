/*
 * Loads an XMLTV programme guide and answers schedule and now/next lookups for playlist channels.
 * ensureLoaded first reads a list of guide URLs from a remote JSON config. It reuses the on-disk
 * copy when that copy is under a day old and came from one of those URLs; otherwise it downloads
 * each URL in order until one parses to at least one channel. refreshIfDue downloads again once
 * the calendar day of the stored timestamp has passed. Every successful load swaps in the parsed
 * maps, rebuilds four lookup indexes and then sets loaded; lookups try tvg-id first, then strict,
 * loose and token-similarity name matching.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.File
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * ctx is used only for its files directory, where the raw guide bytes and their metadata line are
 * kept.
 */
class EpgRepository(private val ctx: Context) {

    private val TAG = "EpgRepository"

    /**
     * Stores the downloaded bytes exactly as received, gzip or plain; parseBytes detects the
     * format each time the file is read.
     */
    private val cacheFile = File(ctx.filesDir, "epg_cache.bin")
    /**
     * Holds one line "millisecondsSinceEpoch|sourceUrl", written after each successful download;
     * isCacheFresh, isDailyRefreshDue and cachedUrlFromMeta all split it on "|".
     */
    private val metaFile = File(ctx.filesDir, "epg_cache.meta")

    /**
     * 24 hours in milliseconds, the maximum cache age that isCacheFresh accepts.
     */
    private val ttlMs = 86_400_000L // 1 dia

    /**
     * Marked volatile so that a true value set on one thread is read by isReady and the lookup
     * methods on another; the maps and indexes are assigned before it is set.
     */
    @Volatile private var loaded = false

    // channelId -> nombres asociados
    private var channelIdToNames: Map<String, List<String>> = emptyMap()

    // channelId -> programas
    private var programmesById: Map<String, List<XmlTvProgramme>> = emptyMap()

    // indice para buscar programmesById case-insensitive (por seguridad)
    private var programmesByIdLowerKey: Map<String, String> = emptyMap()

    // name strict normalizado -> channelIds
    private var strictNameToChannelIds: Map<String, List<String>> = emptyMap()

    // name loose -> channelIds
    private var looseNameToChannelIds: Map<String, List<String>> = emptyMap()

    // indice por tokens (para fuzzy)
    private var channelTokenIndex: List<Pair<String, Set<String>>> = emptyList() // channelId -> tokens

    /**
     * Looser normalization used as a fallback when XMLTV <display-name> differs from the
     * playlist name by case, whitespace, hyphens/slashes, or quality/country tags.
     *
     * Important: we do NOT strip brand prefixes like "Movistar" (would map "Movistar Plus" -> "plus").
     */
    private fun normalizeLoose(raw: String): String {
        // Worked trace: "ES: M-LaTV HD" loses its prefix to give "M-LaTV HD", then the quality tag
        // to give "M-LaTV", is lowercased to "m-latv" and has the hyphen turned into a space,
        // ending as "m latv".
        var s = raw.trim()

        // IPTV-style prefix like "ES| La 1" or "ES:HBO"
        s = s.replace(Regex("^\\s*(ES|ESP|ESPAÑA|ESPANA|SPAIN)\\s*(\\||:|-)\\s*", RegexOption.IGNORE_CASE), "")

        // remove parenthesized tags like (HD)
        s = s.replace(Regex("\\([^)]*\\)"), " ")

        // remove common quality tags
        s = s.replace(Regex("\\b(HD|FHD|UHD|SD|4K|1080P|720P|2160P)\\b", RegexOption.IGNORE_CASE), " ")

        // remove diacritics
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // NFD splits accented letters into a base letter plus combining marks, and removing the
        // marks turns "España" into "Espana".
        s = nfd.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        // The quality tags were already removed without regard to case, so lowercasing here only
        // affects the keys that get compared.
        s = s.lowercase(Locale.ROOT)

        // treat hyphen/slash/pipe as spaces (e.g. "M-LaTV" -> "m latv")
        s = s.replace(Regex("[\\-_/|:]+"), " ")

        // keep alnum and spaces only
        s = s.replace(Regex("[^a-z0-9 ]+"), " ")
        // Collapses the runs of spaces left by the removals, so the same name always produces one
        // key.
        s = s.replace(Regex("\\s+"), " ").trim()

        // drop a leading "es" country code (e.g. "es la 1"), but not "esp..."
        if (s.startsWith("es") && !s.startsWith("esp")) {
            // A name of four characters or fewer keeps its leading "es". Longer names lose the
            // two letters and the space after them.
            if (s.length > 4) s = s.removePrefix("es").trim()
        }

        // Can return an empty string; buildNameIndex skips empty keys, so such names never match.
        return s
    }

    /**
     * Once any load has succeeded, returns true without touching the network. The config fetch
     * runs before the cache is considered. Any exception, including network or JSON errors, is
     * logged and gives false.
     */
    suspend fun ensureLoaded(): Boolean {
        if (loaded) return true

        try {
            val urls = fetchEpgUrlsFromWorker()
            if (urls.isEmpty()) return false

            // 1) Cache válida
            if (isCacheFresh()) {
                val cachedSrc = cachedUrlFromMeta()
                // The URL comparison ignores case. A fresh cache from a URL that is no longer
                // listed is ignored and the guide is downloaded again.
                val stillValid = cachedSrc != null && urls.any { e -> e.equals(cachedSrc, ignoreCase = true) }

                if (stillValid) {
                    // A cache that fails to parse or yields no channels falls through to the
                    // download loop.
                    if (tryLoadFromCache()) return true
                } else {
                    Log.d(TAG, "EPG cache fresh but source changed -> redownload (cachedSrc=$cachedSrc)")
                }
            }

            // 2) Descarga en orden
            for (u in urls) {
                // URLs are tried in config order, and the first one that downloads and parses
                // wins; later URLs are not fetched.
                if (tryDownloadAndParse(u)) {
                    loaded = true
                    return true
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "ensureLoaded failed: ${t.message}", t)
        }

        return false
    }

    /**
     * Offline path that skips the config fetch and both the age and source checks, parsing
     * whatever cache file exists.
     */
    fun loadFromCacheIfExists(): Boolean {
        if (loaded) return true
        if (!cacheFile.exists()) return false
        return tryLoadFromCache()
    }

    // "refresh diario": si cambió el día, vuelve a intentar bajar 1 vez
    suspend fun refreshIfDue(): Boolean {
        try {
            // Runs even when the guide is already loaded, and ignores the 24-hour TTL: the only
            // test is whether the stored timestamp falls on an earlier calendar day.
            if (!isDailyRefreshDue()) return false

            val urls = fetchEpgUrlsFromWorker()
            if (urls.isEmpty()) return false

            for (u in urls) {
                if (tryDownloadAndParse(u)) {
                    loaded = true
                    return true
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "refreshIfDue failed: ${t.message}", t)
        }
        return false
    }

    /**
     * Uses the default time zone. A guide stored at 23:50 is due again at 00:10 the next day,
     * while one stored at 00:10 is not due at 23:50 the same day.
     */
    private fun isDailyRefreshDue(): Boolean {
        val meta = if (metaFile.exists()) metaFile.readText().trim() else ""
        val parts = meta.split("|")
        val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
        // A missing or empty meta file splits to [""], which parses to no number and falls back to
        // 0, so a refresh counts as due.
        if (ts <= 0L) return true

        val now = System.currentTimeMillis()
        val calNow = Calendar.getInstance().apply { timeInMillis = now }
        val calOld = Calendar.getInstance().apply { timeInMillis = ts }

        // Comparing the year as well keeps 31 December and 1 January of the next year apart, as
        // well as the same day-of-year in different years.
        val sameDay =
            calNow.get(Calendar.YEAR) == calOld.get(Calendar.YEAR) &&
            calNow.get(Calendar.DAY_OF_YEAR) == calOld.get(Calendar.DAY_OF_YEAR)

        return !sameDay
    }

    /**
     * Returns the second "|" field; the result is null when there is no file, no separator or only
     * blanks.
     */
    private fun cachedUrlFromMeta(): String? {
        val meta = if (metaFile.exists()) metaFile.readText().trim() else ""
        val parts = meta.split("|")
        return parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun isReady(): Boolean = loaded

    /**
     * Busca programas intentando:
     * 1) channelId exacto
     * 2) channelId case-insensitive
     */
    private fun programmesForId(id: String): List<XmlTvProgramme>? {
        // Blank ids never match, even if the guide has a key made of whitespace.
        if (id.isBlank()) return null

        // exacto
        programmesById[id]?.let { return it }

        // case-insensitive
        val realKey = programmesByIdLowerKey[id.lowercase(Locale.ROOT)] ?: return null
        // The lowercase index maps each lowercased id to one original key. associateBy keeps the
        // last key seen, so ids that differ only by case reach just one of their lists.
        return programmesById[realKey]
    }

    /**
     * Matches are tried in the order tvg-id, then tvgName, then channelName. A name match counts
     * only if the matched channel has a non-empty programme list. Returns an empty list when the
     * guide is not loaded.
     */
    fun getSchedule(tvgId: String?, tvgName: String?, channelName: String): List<XmlTvProgramme> {
        if (!loaded) return emptyList()

        val id = tvgId?.trim().orEmpty()

        // 1) Por tvg-id (con case-insensitive)
        if (id.isNotEmpty()) {
            val hit = programmesForId(id)
            if (!hit.isNullOrEmpty()) return hit
        }

        // 2) Por nombre (tvgName/channelName) con STRICT y luego LOOSE
        val candidates = ArrayList<String>()
        if (!tvgName.isNullOrBlank()) candidates.add(tvgName)
        if (channelName.isNotBlank()) candidates.add(channelName)

        for (raw in candidates) {
            val strictKey = XmlTvLiteParser.normalizeName(raw)
            var idsStrict = strictNameToChannelIds[strictKey]
            // Each fallback runs only when the earlier key found no channel ids. The fuzzy step
            // returns at most one id and needs a score of 0.7.
            if (idsStrict.isNullOrEmpty()) idsStrict = looseNameToChannelIds[normalizeLoose(raw)]
            if (idsStrict.isNullOrEmpty()) idsStrict = fuzzyBestChannelIds(raw, 0.7)

            if (!idsStrict.isNullOrEmpty()) {
                // Several channels can share a normalized name; they are tried in index order
                // until one has programmes.
                for (cid in idsStrict) {
                    val pr = programmesForId(cid)
                    if (!pr.isNullOrEmpty()) return pr
                }
            }
        }

        return emptyList()
    }

    /**
     * Unlike getSchedule, a name match is accepted only if pick finds a current or next programme.
     * A tvg-id hit is returned even when both are null.
     */
    fun getNowNext(tvgId: String?, tvgName: String?, channelName: String): NowNext? {
        if (!loaded) return null
        val now = System.currentTimeMillis()

        // A stopMs of 0 counts as open-ended. Example: with A 10–11, B 11–12, C 12–13 and now at
        // 11:30, A is skipped, B becomes now, then C becomes next and the loop stops.
        fun pick(list: List<XmlTvProgramme>): NowNext {
            var nowP: XmlTvProgramme? = null
            var nextP: XmlTvProgramme? = null

            for (p in list) {
                val stop = if (p.stopMs == 0L) Long.MAX_VALUE else p.stopMs
                if (p.startMs <= now && stop > now) {
                    nowP = p
                    continue
                }
                if (p.startMs > now) {
                    if (nextP == null) nextP = p
                    if (nowP != null) break
                }
            }
            // When no programme covers now, next is taken again as the first programme in list
            // order that starts after now.
            if (nowP == null) {
                nextP = list.firstOrNull { it.startMs > now }
            }
            return NowNext(nowP, nextP)
        }

        val id = tvgId?.trim().orEmpty()
        if (id.isNotEmpty()) {
            val list = programmesForId(id)
            if (!list.isNullOrEmpty()) return pick(list)
        }

        val candidates = ArrayList<String>()
        if (!tvgName.isNullOrBlank()) candidates.add(tvgName)
        if (channelName.isNotBlank()) candidates.add(channelName)

        for (raw in candidates) {
            val strictKey = XmlTvLiteParser.normalizeName(raw)
            var idsStrict = strictNameToChannelIds[strictKey]
            if (idsStrict.isNullOrEmpty()) idsStrict = looseNameToChannelIds[normalizeLoose(raw)]
            if (idsStrict.isNullOrEmpty()) idsStrict = fuzzyBestChannelIds(raw, 0.7)

            if (!idsStrict.isNullOrEmpty()) {
                for (cid in idsStrict) {
                    val list = programmesForId(cid)
                    if (!list.isNullOrEmpty()) {
                        val nn = pick(list)
                        // A channel whose programmes all lie in the past yields neither, so the
                        // search moves on to the next candidate id.
                        if (nn.now != null || nn.next != null) return nn
                    }
                }
            }
        }

        return null
    }

    // ---------------------------
    // Indexes for matching (strict / loose / token fuzzy)
    // ---------------------------

    private fun buildNameIndex(map: Map<String, List<String>>): Map<String, List<String>> {
        // Builds the loose-name index. Map iteration order decides the order of ids under a key,
        // and a channel whose names normalize alike is added once per name.
        val out = HashMap<String, MutableList<String>>()
        for ((channelId, names) in map) {
            for (n in names) {
                val ln = normalizeLoose(n)
                if (ln.isEmpty()) continue
                out.getOrPut(ln) { ArrayList() }.add(channelId)
            }
        }
        return out
    }

    /**
     * Same shape as buildNameIndex, but keyed by XmlTvLiteParser.normalizeName, the key
     * getSchedule and getNowNext try first.
     */
    private fun buildStrictNameIndex(map: Map<String, List<String>>): Map<String, List<String>> {
        val out = HashMap<String, MutableList<String>>()
        for ((channelId, names) in map) {
            for (n in names) {
                val ln = XmlTvLiteParser.normalizeName(n)
                if (ln.isEmpty()) continue
                out.getOrPut(ln) { ArrayList() }.add(channelId)
            }
        }
        return out
    }

    /**
     * Builds one entry per channel from the tokens of all its display names. Channels whose names
     * give no tokens are left out, so fuzzy matching cannot reach them.
     */
    private fun buildTokenIndex(map: Map<String, List<String>>): List<Pair<String, Set<String>>> {
        // lista simple: channelId -> tokens agregando todos los nombres
        val out = ArrayList<Pair<String, Set<String>>>()
        for ((channelId, names) in map) {
            val tokens = LinkedHashSet<String>()
            for (n in names) tokens.addAll(tokenizeForMatch(n))
            if (tokens.isNotEmpty()) out.add(channelId to tokens)
        }
        return out
    }

    /**
     * Trace: "Movistar Plus+ HD" is lowercased, loses "movistar" and then "hd", has the "+" turned
     * into a space, and ends as {"plus"}.
     */
    private fun tokenizeForMatch(s: String): Set<String> {
        var t = s.lowercase(Locale.ROOT).trim()

        // quita acentos/diacríticos
        t = Normalizer.normalize(t, Normalizer.Form.NFD)
        t = t.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        // normaliza espacios raros (NBSP, figure space, narrow nbsp)
        t = t.replace(Regex("[\\u00A0\\u2007\\u202F]"), " ")

        // elimina marcadores/branding típicos IPTV + tokens repetidos en ES
        t = t.replace(Regex("\\b(es|espana|españa|spain|m\\+|movistar|canal|tv|iptv)\\b"), " ")

        // elimina calidades
        t = t.replace(Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h264|aac)\\b"), " ")

        // elimina paréntesis con contenido
        t = t.replace(Regex("\\([^)]*\\)"), " ")

        // deja alfanum y espacios
        t = t.replace(Regex("[^a-z0-9]+"), " ")
        t = t.replace(Regex("\\s+"), " ").trim()

        // Names made only of branding or quality words give an empty set, which
        // fuzzyBestChannelIds treats as no match.
        if (t.isBlank()) return emptySet()

        // Tokens útiles: >= 2 chars (para casos como "24", "M4", "24h")
        return t.split(" ")
            .map { it.trim() }
            .filter { it.length >= 2 }
            .toSet()
    }

    /**
     * Jaccard similarity is the size of the intersection over the size of the union. For example,
     * {"la","sexta"} against {"la","sexta","deportes"} scores 2/3 ≈ 0.67, below the 0.7 threshold.
     */
    private fun jaccard(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        var inter = 0
        for (x in a) if (b.contains(x)) inter++
        val union = a.size + b.size - inter
        return if (union <= 0) 0.0 else inter.toDouble() / union.toDouble()
    }

    /**
     * Scans every channel on each call and keeps a single best id. With the strict ">" test, an
     * exact tie in score and overlap keeps the channel scanned first.
     */
    private fun fuzzyBestChannelIds(name: String, minScore: Double = 0.7): List<String>? {
        val q = tokenizeForMatch(name)
        if (q.isEmpty()) return null
        if (channelTokenIndex.isEmpty()) return null

        var bestId: String? = null
        var bestScore = 0.0
        var bestInter = 0

        for ((cid, tokens) in channelTokenIndex) {
            if (tokens.isEmpty()) continue
            var inter = 0
            for (tok in q) if (tokens.contains(tok)) inter++

            val score = jaccard(q, tokens)

            // Empates: preferimos más intersección (evita falsos positivos con 1 token)
            if (score > bestScore || (score == bestScore && inter > bestInter)) {
                bestScore = score
                bestInter = inter
                bestId = cid
            }
        }

        // Exigir al menos 2 tokens coincidentes cuando el query tiene >=2 tokens
        val needInter = if (q.size >= 2) 2 else 1
        // The result is wrapped in a list so it fits the same loop as the strict and loose index
        // results.
        if (bestId != null && bestScore >= minScore && bestInter >= needInter) return listOf(bestId)
        return null
    }

    // ---------------------------

    private fun isCacheFresh(): Boolean {
        // Fresh means the cache file exists, the stored timestamp parses to a positive value, and
        // less than ttlMs has passed since it.
        val now = System.currentTimeMillis()
        val meta = if (metaFile.exists()) metaFile.readText().trim() else ""
        val parts = meta.split("|")
        val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
        return cacheFile.exists() && ts > 0L && (now - ts) < ttlMs
    }

    /**
     * A parse with no channels returns false before anything is assigned, so the previous guide
     * stays in place. The indexes are rebuilt from the new maps before loaded is set.
     */
    private fun tryLoadFromCache(): Boolean {
        return try {
            cacheFile.inputStream().use { fis ->
                val bytes = fis.readBytes()
                val parsed = parseBytes(bytes)
                // This return leaves tryLoadFromCache directly from inside use, which still closes
                // the stream.
                if (parsed.channelIdToNames.isEmpty()) return false

                channelIdToNames = parsed.channelIdToNames
                programmesById = parsed.programmesByChannelId

                // build helper indexes
                programmesByIdLowerKey = programmesById.keys.associateBy { it.lowercase(Locale.ROOT) }
                strictNameToChannelIds = buildStrictNameIndex(channelIdToNames)
                looseNameToChannelIds = buildNameIndex(channelIdToNames)
                channelTokenIndex = buildTokenIndex(channelIdToNames)

                loaded = true

                Log.d(TAG, "Loaded EPG from cache: channels=${channelIdToNames.size} programmesChannels=${programmesById.size}")
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "tryLoadFromCache failed: ${t.message}", t)
            false
        }
    }

    /**
     * Returns false on empty bytes, zero channels or any exception, leaving the cache files and
     * memory as they were. On success, disk is written before the in-memory maps are replaced.
     */
    private fun tryDownloadAndParse(url: String): Boolean {
        return try {
            Log.d(TAG, "Downloading EPG: $url")
            val bytes = Net.getBytes(url)
            if (bytes.isEmpty()) return false

            val parsed = parseBytes(bytes)
            if (parsed.channelIdToNames.isEmpty()) {
                Log.w(TAG, "EPG parse produced 0 channels for $url")
                return false
            }

            // cache en disco
            cacheFile.writeBytes(bytes)
            // Written after the bytes, so a new timestamp and URL are recorded only once the cache
            // file has been written.
            metaFile.writeText("${System.currentTimeMillis()}|$url")

            channelIdToNames = parsed.channelIdToNames
            programmesById = parsed.programmesByChannelId

            // build helper indexes
            programmesByIdLowerKey = programmesById.keys.associateBy { it.lowercase(Locale.ROOT) }
            strictNameToChannelIds = buildStrictNameIndex(channelIdToNames)
            looseNameToChannelIds = buildNameIndex(channelIdToNames)
            channelTokenIndex = buildTokenIndex(channelIdToNames)

            loaded = true

            Log.d(TAG, "EPG OK url=$url channels=${channelIdToNames.size} programmesChannels=${programmesById.size}")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "EPG source failed $url : ${t.message}")
            false
        }
    }

    /**
     * Detects gzip by its first two bytes, 0x1F and 0x8B; anything shorter or different is parsed
     * as plain XML.
     */
    private fun parseBytes(bytes: ByteArray): XmlTvLiteParser.Parsed {
        // gzip magic bytes 0x1F 0x8B
        val isGz = bytes.size >= 2 &&
            (bytes[0].toInt() and 0xFF) == 0x1F &&
            (bytes[1].toInt() and 0xFF) == 0x8B

        return ByteArrayInputStream(bytes).use { bin ->
            if (isGz) XmlTvLiteParser.parseGz(bin) else XmlTvLiteParser.parse(bin)
        }
    }

    // Config: { epg: [ { "url": "url1" }, { "url": "url2" }, ... ] }
    private fun fetchEpgUrlsFromWorker(): List<String> {
        // A missing "epg" array gives an empty list, which makes callers return false. Malformed
        // JSON or a network error throws to the caller's catch.
        val json = Net.getText(Config.CONFIG_URL)
        val root = JSONObject(json)
        val epgArr: JSONArray = root.optJSONArray("epg") ?: return emptyList()

        val out = ArrayList<String>()
        for (i in 0 until epgArr.length()) {
            // Entries that are not objects or have a blank "url" are skipped. The remaining order
            // is the download priority.
            val obj = epgArr.optJSONObject(i)
            if (obj != null) {
                val u = obj.optString("url", "").trim()
                if (u.isNotEmpty()) out.add(u)
            }
        }
        return out
    }
}
