/*
 * Shows the EPG status as up to date, then re-renders the guide for the last focused channel, if
 * any.
 */
package tv.zenvilio.litriptv

suspend fun IptvActivity.showEpgStatusOk() {
        tvEpgStatus.text = "EPG: OK · actualizado"
        lastFocusedChannel?.let { updateEpgFor(it) }
    }
