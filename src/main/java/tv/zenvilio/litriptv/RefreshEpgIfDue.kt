/*
 * Asks the repository to refresh EPG data; a missing repository or no update skips any status
 * change.
 */
package tv.zenvilio.litriptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun IptvActivity.refreshEpgIfDue() {
        val updated = epgRepo?.refreshIfDue() ?: false
        if (!updated) return
        runCatching {
            // Status updates run on the main thread, and runCatching swallows their failures.
            withContext(Dispatchers.Main) {
                showEpgStatusOk()
            }
        }
    }
