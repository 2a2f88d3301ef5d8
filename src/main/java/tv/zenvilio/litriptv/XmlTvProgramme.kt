package tv.zenvilio.litriptv

/**
 * In-memory model for a single programme entry in an XMLTV feed.
 *
 * @param startMs Programme start time in milliseconds.
 * @param stopMs Programme end time in milliseconds.
 * @param title Programme title.
 * @param desc Optional programme description.
 */
data class XmlTvProgramme(
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val desc: String? = null
)
