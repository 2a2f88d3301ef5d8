/*
 * Caches remote M3U playlists in app internal storage as up to four files per playlist, all named
 * from the SHA-1 of the URL: the raw text, a text timestamp, the parsed channels as JSON, and a
 * channel meta line of "timestamp|sha1-of-text". getChannelsCached reads the parsed JSON first.
 * Without it, it goes through getTextCached, which uses the cache or Net.getText, then runs
 * M3uParser and writes the result back. refreshNow forces a download and either rewrites both
 * layers or only re-stamps them. A throttled cleanup groups files by hash, deletes entries older
 * than seven days, then deletes the oldest beyond eight.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal on-device cache for remote M3U playlists.
 *
 * Cache lives in app internal storage.
 */
object M3uCache {
  private const val TAG = "M3uCache"

  // Keep last N playlists (by hash)
  private const val MAX_CACHE_ENTRIES = 8
  /**
   * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
   */
  private const val MAX_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L

  // Avoid scanning/deleting on every single call
  private const val CLEANUP_MIN_INTERVAL_MS = 10L * 60L * 1000L // 10 minutes
  /**
   * Starts at 0, so the first cleanup in a process runs at once; it is shared by every caller of
   * this object.
   */
  @Volatile private var lastCleanupAtMs: Long = 0L

  /**
   * readParsed only builds one when channels is nonempty, tsMs is positive and textSha1 is
   * nonblank; textSha1 hashes the playlist text, not the URL.
   */
  data class ParsedSnapshot(
    val channels: List<IptvChannel>,
    val tsMs: Long,
    val textSha1: String
  )

  /**
   * Gives 40 lowercase hex digits; negative bytes format unsigned, so -1 becomes "ff".
   * groupByHash's regex relies on exactly this shape.
   */
  private fun sha1Hex(s: String): String {
    val md = MessageDigest.getInstance("SHA-1")
    val dig = md.digest(s.toByteArray(Charsets.UTF_8))
    return dig.joinToString("") { "%02x".format(it) }
  }

  /**
   * Creates the folder on demand; the result of mkdirs is not checked, so a failed create shows up
   * later as a write failure.
   */
  private fun dir(ctx: Context): File {
    val d = File(ctx.filesDir, "m3u_cache")
    if (!d.exists()) d.mkdirs()
    return d
  }

  private fun cacheFile(ctx: Context, url: String): File {
    val h = sha1Hex(url)
    return File(dir(ctx), "m3u_$h.txt")
  }

  private fun parsedFile(ctx: Context, url: String): File {
    val h = sha1Hex(url)
    return File(dir(ctx), "m3u_$h.channels.json")
  }

  private fun parsedMetaFile(ctx: Context, url: String): File {
    val h = sha1Hex(url)
    return File(dir(ctx), "m3u_$h.channels.meta")
  }

  private fun metaFile(ctx: Context, url: String): File {
    val h = sha1Hex(url)
    return File(dir(ctx), "m3u_$h.meta")
  }

  /**
   * Returns null when the file is missing or unreadable, so callers cannot tell these cases apart.
   */
  private fun readCached(ctx: Context, url: String): String? {
    val f = cacheFile(ctx, url)
    return if (f.exists()) runCatching { f.readText() }.getOrNull() else null
  }

  /**
   * Returns 0 when the timestamp is missing or unparsable; getTextCached treats 0 as never fresh.
   */
  private fun cachedTimestampMs(ctx: Context, url: String): Long {
    val m = metaFile(ctx, url)
    if (!m.exists()) return 0L
    return runCatching { m.readText().trim().toLong() }.getOrNull() ?: 0L
  }

  /**
   * Text is written before the timestamp. If the second write fails, new text keeps the old stamp.
   * Errors are logged, not thrown.
   */
  private fun writeCache(ctx: Context, url: String, text: String) {
    runCatching {
      cacheFile(ctx, url).writeText(text)
      metaFile(ctx, url).writeText(System.currentTimeMillis().toString())
    }.onFailure { Log.w(TAG, "writeCache failed: ${it.message}") }
  }

  private fun readParsed(ctx: Context, url: String): ParsedSnapshot? {
    val f = parsedFile(ctx, url)
    val m = parsedMetaFile(ctx, url)
    if (!f.exists() || !m.exists()) return null

    return runCatching {
      val metaText = m.readText().trim()
      val parts = metaText.split("|")
      // For a meta line "123|abc", ts is 123 and sha is "abc"; a missing or non-numeric part
      // yields 0 or "".
      val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
      val sha = parts.getOrNull(1) ?: ""

      val arr = JSONArray(f.readText())
      val list = ArrayList<IptvChannel>(arr.length())
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        list.add(
          IptvChannel(
            name = o.optString("name", ""),
            streamUrl = o.optString("streamUrl", ""),
            group = o.optString("group", ""),
            logoUrl = o.optString("logoUrl", "").takeIf { it.isNotBlank() },
            tvgId = o.optString("tvgId", "").takeIf { it.isNotBlank() },
            tvgName = o.optString("tvgName", "").takeIf { it.isNotBlank() },
          )
        )
      }

      // This return leaves readParsed itself, because runCatching is inline. An empty list, zero
      // ts or blank hash all count as no snapshot.
      if (list.isEmpty() || ts <= 0L || sha.isBlank()) return null
      ParsedSnapshot(list, ts, sha)
    }.getOrNull()
  }

  /**
   * Null optional fields are stored as "", which readParsed turns back into null through
   * isNotBlank.
   */
  private fun writeParsed(ctx: Context, url: String, text: String, channels: List<IptvChannel>) {
    runCatching {
      val arr = JSONArray()
      for (ch in channels) {
        val o = JSONObject()
        o.put("name", ch.name)
        o.put("streamUrl", ch.streamUrl)
        o.put("group", ch.group)
        o.put("logoUrl", ch.logoUrl ?: "")
        o.put("tvgId", ch.tvgId ?: "")
        o.put("tvgName", ch.tvgName ?: "")
        arr.put(o)
      }
      parsedFile(ctx, url).writeText(arr.toString())
      parsedMetaFile(ctx, url).writeText("${System.currentTimeMillis()}|${sha1Hex(text)}")
    }.onFailure { Log.w(TAG, "writeParsed failed: ${it.message}") }
  }

  /** Returns cached text if fresh, else downloads, stores, returns; falls back to cache on failure. */
  fun getTextCached(ctx: Context, url: String, ttlMs: Long): Pair<String, Boolean /*fromCache*/> {
    val now = System.currentTimeMillis()
    val ts = cachedTimestampMs(ctx, url)
    val cached = readCached(ctx, url)
    // Fresh only if age is strictly below ttlMs; a ttlMs of 0 or less never serves from cache
    // without trying the network.
    if (cached != null && ts > 0 && (now - ts) < ttlMs) {
      return cached to true
    }

    return runCatching {
      val text = Net.getText(url)
      if (text.isNotBlank()) {
        // A full string comparison; an unchanged body only re-stamps, leaving the text file
        // untouched.
        if (cached != null && cached == text) {
          // content unchanged: just bump timestamp
          runCatching { metaFile(ctx, url).writeText(now.toString()) }
        } else {
          writeCache(ctx, url, text)
        }
        text to false
      } else {
        // download empty -> fallback cache
        (cached ?: "") to (cached != null)
      }
    }.getOrElse {
      // network failed -> fallback cache
      Log.w(TAG, "getTextCached network failed, using cache if any: ${it.message}")
      // Returns from getTextCached with stale text; with no cache the network error propagates to
      // the caller.
      if (cached != null) return cached to true
      throw it
    }
  }

  fun getParsedSnapshot(ctx: Context, url: String): ParsedSnapshot? {
    return readParsed(ctx, url)
  }

  fun isParsedFresh(snapshot: ParsedSnapshot, ttlMs: Long): Boolean {
    val now = System.currentTimeMillis()
    return snapshot.tsMs > 0 && (now - snapshot.tsMs) < ttlMs
  }

  /**
   * Forces a fresh download. If content changed, updates caches and returns true.
   * If content is the same, only refreshes timestamps and returns false.
   */
  fun refreshNow(ctx: Context, url: String): Boolean {
    val oldText = readCached(ctx, url)
    return try {
      val text = Net.getText(url)
      // A blank response changes no files and reports unchanged.
      if (text.isBlank()) return false
      val changed = (oldText == null || oldText != text)
      if (changed) {
        writeCache(ctx, url, text)
        // parse + persist right away
        val parsed = M3uParser.parse(text)
        // If parsing yields nothing, the old channel JSON stays, so its stored hash no longer
        // matches the new text.
        if (parsed.isNotEmpty()) writeParsed(ctx, url, text, parsed)
      } else {
        // just update timestamps so we don't keep it "stale"
        runCatching { metaFile(ctx, url).writeText(System.currentTimeMillis().toString()) }
        // Re-stamps the channel meta even if no channel JSON exists; readParsed still returns null
        // then.
        runCatching { parsedMetaFile(ctx, url).writeText("${System.currentTimeMillis()}|${sha1Hex(text)}") }
      }
      changed
    } catch (t: Throwable) {
      Log.w(TAG, "refreshNow failed: ${t.message}")
      // Any failure, network included, reports false, the same as unchanged content.
      false
    }
  }

  /**
   * Cached channel parsing.
   * Returns parsed channels, using the parsed cache when present.
   *
   * ttlMs controls when a refresh is flagged as needed.
   */
  fun getChannelsCached(ctx: Context, url: String, ttlMs: Long): Triple<List<IptvChannel>, Boolean /*fromCache*/, Boolean /*refreshNeeded*/> {
    // best-effort cleanup
    cleanupIfNeeded(ctx)

    // A parsed snapshot is returned whatever its age; when stale, refreshNeeded is true and the
    // caller must call refreshNow.
    val snap = readParsed(ctx, url)
    if (snap != null) {
      val fresh = isParsedFresh(snap, ttlMs)
      return Triple(snap.channels, true, !fresh)
    }

    // no parsed cache: fetch text (may come from text cache) and parse
    val (text, fromCache) = getTextCached(ctx, url, ttlMs)
    // An empty parse is not persisted, so the next call parses again.
    val parsed = M3uParser.parse(text)
    if (parsed.isNotEmpty()) {
      writeParsed(ctx, url, text, parsed)
    }
    // cleanup after writes as well (still throttled)
    cleanupIfNeeded(ctx)
    // refreshNeeded is false on this path even when getTextCached fell back to stale cached text.
    return Triple(parsed, fromCache, false)
  }

  private data class Entry(val hash: String, val files: List<File>, val lastMs: Long)

  private fun groupByHash(files: List<File>): LinkedHashMap<String, MutableList<File>> {
    /**
     * Matches "m3u_<40 hex>.<anything>", so the .txt, .meta, .channels.json and .channels.meta
     * files of one URL share a group; other names are skipped.
     */
    val re = Regex("""^m3u_([0-9a-f]{40})\..+""")
    val map = LinkedHashMap<String, MutableList<File>>()
    for (f in files) {
      val m = re.find(f.name) ?: continue
      val h = m.groupValues[1]
      map.getOrPut(h) { mutableListOf() }.add(f)
    }
    return map
  }

  private fun toEntry(h: String, fs: List<File>): Entry {
    // prefer timestamp from .meta if available
    val meta = fs.firstOrNull { it.name == "m3u_$h.meta" }
    // Only the text .meta timestamp is read; .channels.meta is not consulted. Without it, the
    // newest lastModified among the group is used.
    val ts = meta?.let { runCatching { it.readText().trim().split("|").getOrNull(0)?.toLongOrNull() }.getOrNull() }
    val last = ts ?: (fs.maxOfOrNull { it.lastModified() } ?: 0L)
    return Entry(h, fs, last)
  }

  private fun cleanupIfNeeded(ctx: Context) {
    val now = System.currentTimeMillis()
    // Throttles cleanup to one scan per ten minutes per process.
    if ((now - lastCleanupAtMs) < CLEANUP_MIN_INTERVAL_MS) return
    lastCleanupAtMs = now

    val d = dir(ctx)
    val files = d.listFiles()?.toList().orEmpty()
    if (files.isEmpty()) return

    val grouped = groupByHash(files)
    if (grouped.isEmpty()) return

    val entries = grouped.map { (h, fs) -> toEntry(h, fs) }

    // 1) delete too old
    for (e in entries) {
      // An entry with lastMs 0 is never removed by age and waits for the count limit.
      if (e.lastMs > 0 && (now - e.lastMs) > MAX_CACHE_AGE_MS) {
        for (f in e.files) runCatching { f.delete() }
      }
    }

    // 2) keep newest MAX_CACHE_ENTRIES (by meta timestamp / file age)
    val left = dir(ctx).listFiles()?.toList().orEmpty()
    val grouped2 = groupByHash(left)
    if (grouped2.size <= MAX_CACHE_ENTRIES) return

    // Sorted oldest first; with 11 groups, take(11 − 8) deletes the 3 oldest.
    val entries2 = grouped2.map { (h, fs) -> toEntry(h, fs) }.sortedBy { it.lastMs }
    val toDelete = entries2.take(entries2.size - MAX_CACHE_ENTRIES)
    for (e in toDelete) {
      for (f in e.files) runCatching { f.delete() }
    }
  }
}
