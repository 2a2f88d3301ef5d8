/*
 * One playlist channel: name, stream URL, group, plus optional logo and tvg identifiers.
 */
package tv.zenvilio.litriptv

data class IptvChannel(
    val name: String,
    val streamUrl: String,
    val group: String,
    val logoUrl: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null
)
