package tv.zenvilio.litriptv

/**
 * Each group appears once, in case-sensitive String order.
 */
internal fun IptvActivity.viewGroupNamesB(): List<String> =
    viewChannels.map { it.group }.distinct().sorted()
