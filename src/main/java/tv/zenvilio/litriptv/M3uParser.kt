/*
 * Turns M3U playlist text into a list of IptvChannel entries. Each #EXTINF line is held as pending
 * info and applied to the next line not starting with "#", which is taken as the stream URL. A URL
 * with no pending info becomes a channel named after itself in group "Otros".
 */
package tv.zenvilio.litriptv

object M3uParser {

    fun parse(m3uText: String): List<IptvChannel> {
        // Line endings are normalized and blank lines dropped, so a blank line between an #EXTINF
        // and its URL doesn't break the pairing.
        val lines = m3uText
            .replace("\r", "")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val out = ArrayList<IptvChannel>()
        var pendingInfo: String? = null

        // Matches key="value" case-insensitively anywhere in the line; an empty value returns
        // null.
        fun extractAttr(extinf: String, key: String): String? {
            // key="value"
            val safeKey = Regex.escape(key)
            val regex = Regex("""$safeKey\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
            val m = regex.find(extinf) ?: return null
            return m.groupValues
                .getOrNull(1)
                ?.takeIf { it.isNotBlank() }
        }

        fun extractName(extinf: String): String {
            // Name is the text after the last comma, e.g. `#EXTINF:-1 tvg-id="a",News 24` gives
            // "News 24"; no comma or a trailing comma gives "Canal".
            val idx = extinf.lastIndexOf(',')
            return if (idx >= 0 && idx < extinf.length - 1) extinf.substring(idx + 1).trim() else "Canal"
        }

        for (line in lines) {
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // A second #EXTINF before any URL overwrites the first, which is then lost.
                pendingInfo = line
                continue
            }

            // Other "#" lines such as #EXTM3U are skipped and keep the pending info.
            if (!line.startsWith("#")) {
                val streamUrl = line
                val info = pendingInfo

                if (info != null) {
                    val name = extractName(info)
                    // A missing group-title becomes an empty string, unlike the "Otros" group used
                    // for bare URLs.
                    val group = extractAttr(info, "group-title") ?: ""
                    val logo = extractAttr(info, "tvg-logo")

                    out.add(
                        IptvChannel(
                            name,
                            streamUrl,
                            group,
                            logo,
                            extractAttr(info, "tvg-id"),
                            extractAttr(info, "tvg-name")
                        )
                    )
                } else {
                    // URL suelta
                    out.add(
                        IptvChannel(
                            streamUrl,
                            streamUrl,
                            "Otros",
                            null
                        )
                    )
                }

                // Cleared after each URL so one #EXTINF applies to only one stream.
                pendingInfo = null
            }
        }

        return out
    }
}
