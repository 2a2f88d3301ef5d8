/*
 * Forwards the playlist URL to M3uCache.refreshNow, passing this activity along.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.refreshM3uCache(m3uUrl: String) {
    M3uCache.refreshNow(this, m3uUrl)
}
