/*
 * Returns the cached parsed snapshot's textSha1, or empty when the snapshot or hash is null.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.loadBaseSha1(m3uUrl: String): String {
    val snap = M3uCache.getParsedSnapshot(this, m3uUrl)
    return snap?.textSha1.orEmpty()
}
