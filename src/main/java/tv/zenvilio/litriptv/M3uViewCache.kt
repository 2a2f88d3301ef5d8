/*
 * Caches a parsed channel list on disk for each playlist URL and mode. The cache is a JSON channel
 * file plus a pipe-separated meta file holding the write time, a base hash and two worker
 * versions. write stores both files, read rebuilds a ViewSnapshot from them, and isUsable checks
 * that snapshot against the caller's current hash, age limit and versions.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object M3uViewCache {
  private const val TAG = "M3uViewCache"

  data class ViewSnapshot(
    val channels: List<IptvChannel>,
    val tsMs: Long,
    val baseSha1: String,
    val logosWorkerVersion: String,
    val groupsWorkerVersion: String
  )

  private fun sha1Hex(s: String): String {
    val md = MessageDigest.getInstance("SHA-1")
    return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
  }

  private fun dir(ctx: Context): File {
    val d = File(ctx.filesDir, "m3u_cache")
    if (!d.exists()) d.mkdirs()
    return d
  }

  /**
   * Normalises mode for file names, so " world " becomes WORLD and a blank mode also maps to
   * WORLD.
   */
  private fun modeKey(mode: String): String {
    val m = mode.uppercase().trim()
    return if (m.isBlank()) "WORLD" else m
  }

  /**
   * The URL enters the name only as its SHA-1 hex, so any URL text gives a fixed-length name part.
   */
  private fun file(ctx: Context, url: String, mode: String): File =
    File(dir(ctx), "m3u_${sha1Hex(url)}.${modeKey(mode)}.view.json")

  private fun meta(ctx: Context, url: String, mode: String): File =
    File(dir(ctx), "m3u_${sha1Hex(url)}.${modeKey(mode)}.view.meta")

  fun read(ctx: Context, url: String, mode: String): ViewSnapshot? {
    val f = file(ctx, url, mode)
    val m = meta(ctx, url, mode)
    // A missing file of either kind means there is no snapshot.
    if (!f.exists() || !m.exists()) return null
    return runCatching {
      // The meta format is ts|baseSha1|logosVersion|groupsVersion, and an unparsable timestamp
      // becomes 0.
      val parts = m.readText().trim().split("|")
      val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
      val baseSha = parts.getOrNull(1) ?: ""
      val logosWorkerVer = parts.getOrNull(2) ?: ""
      val groupsWorkerVer = parts.getOrNull(3) ?: ""

      val arr = JSONArray(f.readText())
      val out = ArrayList<IptvChannel>(arr.length())
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        out.add(
          IptvChannel(
            name = o.optString("name", ""),
            streamUrl = o.optString("streamUrl", ""),
            group = o.optString("group", ""),
            logoUrl = o.optString("logoUrl", "").ifBlank { null },
            tvgId = o.optString("tvgId", "").ifBlank { null },
            tvgName = o.optString("tvgName", "").ifBlank { null }
          )
        )
      }
      // Returns null for an empty list, a non-positive time or a blank base hash, and any parse
      // error also yields null through getOrNull.
      ViewSnapshot(
        channels = out,
        tsMs = ts,
        baseSha1 = baseSha,
        logosWorkerVersion = logosWorkerVer,
        groupsWorkerVersion = groupsWorkerVer
      ).takeIf { out.isNotEmpty() && ts > 0L && baseSha.isNotBlank() }
    }.getOrNull()
  }

  /**
   * Null optional fields are stored as empty strings, which read turns back into null.
   */
  fun write(ctx: Context, url: String, mode: String, baseSha1: String, channels: List<IptvChannel>) {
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
      file(ctx, url, mode).writeText(arr.toString())
      val ts = System.currentTimeMillis()
      val workerVer = LogosRepository.get(ctx).currentVersion() ?: ""
      val groupsVer = GroupsEsRepository.get(ctx).currentVersion() ?: ""
      // A null repository version is stored as an empty string, and isUsable skips the check for
      // an empty version.
      meta(ctx, url, mode).writeText("$ts|$baseSha1|$workerVer|$groupsVer")
    }.onFailure { e ->
      Log.w(TAG, "write failed: ${e.message}")
    }
  }

  fun isUsable(
    s: ViewSnapshot,
    baseSha1: String,
    ttlMs: Long,
    logosWorkerVersion: String?,
    groupsWorkerVersion: String?
  ): Boolean {
    val now = System.currentTimeMillis()
    if (s.baseSha1 != baseSha1) return false
    // With ts 1000, now 5000 and ttl 3000, the age is 4000, which is over 3000, so the snapshot is
    // stale.
    if (s.tsMs <= 0L || (now - s.tsMs) > ttlMs) return false
    val cur = logosWorkerVersion?.trim().orEmpty()
    // Versions are compared only when both are non-blank, and the stored value is compared
    // untrimmed against the trimmed current one.
    if (cur.isNotEmpty() && s.logosWorkerVersion.trim().isNotEmpty() && s.logosWorkerVersion != cur) return false
    val gcur = groupsWorkerVersion?.trim().orEmpty()
    if (gcur.isNotEmpty() && s.groupsWorkerVersion.trim().isNotEmpty() && s.groupsWorkerVersion != gcur) return false
    return true
  }
}
