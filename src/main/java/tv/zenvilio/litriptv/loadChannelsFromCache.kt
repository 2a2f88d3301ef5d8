/*
 * Passes the URL and TTL in milliseconds to M3uCache.getChannelsCached, returning its channel list
 * and two flags.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.loadChannelsFromCache(m3uUrl: String, ttlM3uMs: Long): Triple<List<IptvChannel>, Boolean, Boolean> =
    M3uCache.getChannelsCached(this, m3uUrl, ttlM3uMs)
