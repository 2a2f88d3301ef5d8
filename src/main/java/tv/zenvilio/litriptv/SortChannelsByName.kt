package tv.zenvilio.litriptv

import java.util.Locale

// Orders the channels of a group by name, ignoring case
internal fun IptvActivity.sortChannelsByName(channels: List<IptvChannel>): List<IptvChannel> {
        // Locale.ROOT keeps lowercasing independent of device locale; equal names keep input
        // order.
        return channels.sortedBy { it.name.lowercase(Locale.ROOT) }
    }
