/*
 * Hands M3uViewCache.write the URL, current mode, base hash and the viewChannels held at call
 * time.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.writeM3uViewCache(m3uUrl: String, baseSha1: String) {
    M3uViewCache.write(
        this,
        m3uUrl,
        mode,
        baseSha1,
        viewChannels
    )
}
