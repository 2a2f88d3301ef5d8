/*
 * Delegates cache loading to the EPG repository; with no repository the result is false.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.loadEpgFromCache(): Boolean {
        return epgRepo?.loadFromCacheIfExists() ?: false
    }
