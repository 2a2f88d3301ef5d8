/*
 * Forces a full redraw of the channel list; any adapter exception is ignored.
 */
package tv.zenvilio.litriptv

suspend fun IptvActivity.repaintChannels() {
        runCatching { channelAdapter.notifyDataSetChanged() }
    }
