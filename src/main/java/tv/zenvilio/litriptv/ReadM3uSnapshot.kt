/*
 * Returns the cached view snapshot for this playlist URL under the activity's current mode, or
 * null.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.readM3uSnapshot(m3uUrl: String): M3uViewCache.ViewSnapshot? {
    return M3uViewCache.read(this, m3uUrl, mode)
}
