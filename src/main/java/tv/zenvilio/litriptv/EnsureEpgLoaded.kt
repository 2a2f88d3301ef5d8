/*
 * Delegates EPG loading to the repository; with no repository it returns false.
 */
package tv.zenvilio.litriptv

suspend fun IptvActivity.ensureEpgLoaded(): Boolean {
        return epgRepo?.ensureLoaded() ?: false
    }
