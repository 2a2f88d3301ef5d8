/*
 * Lists each distinct group of viewChannels once, sorted case-sensitively by character code.
 */
package tv.zenvilio.litriptv

internal fun IptvActivity.viewGroupNames(): List<String> =
    viewChannels.map { it.group }.distinct().sorted()
