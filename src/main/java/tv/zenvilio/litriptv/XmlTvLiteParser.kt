/*
 * Reads an XMLTV guide, plain or gzip-compressed, in one forward pass with an XmlPull parser. It
 * returns channel display names and programmes, both keyed by channel id. Programme fields are
 * held in local variables that are set on start tags and flushed and cleared on the closing
 * programme tag, so a programme is recorded only when that closing tag arrives. A programme is
 * kept only if it overlaps a span from six hours before nowMs to twelve hours after it, and each
 * channel's programmes are then sorted by start.
 */
package tv.zenvilio.litriptv

import android.util.Log
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmlTvLiteParser {

    private const val TAG = "XmlTvLiteParser"

    /**
     * Names keep document order, including duplicates.
     */
    data class Parsed(
        val channelIdToNames: Map<String, List<String>>,
        val programmesByChannelId: Map<String, List<XmlTvProgramme>>,
    )

    fun parse(input: InputStream, nowMs: Long = System.currentTimeMillis()): Parsed {
        return parseInternal(input, nowMs, gz = false)
    }

    fun parseGz(input: InputStream, nowMs: Long = System.currentTimeMillis()): Parsed {
        return parseInternal(input, nowMs, gz = true)
    }

    private fun parseInternal(input: InputStream, nowMs: Long, gz: Boolean): Parsed {
        // GZIPInputStream reads the gzip header in its constructor, so parseGz on data that is not
        // gzip fails here with an IOException.
        val inStream = if (gz) GZIPInputStream(input) else input

        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val xpp = factory.newPullParser()
        xpp.setInput(inStream, "UTF-8")

        // A capacity of 4096 presizes both maps for large guides so they rehash less often.
        val channelIdToNames = HashMap<String, MutableList<String>>(4096)
        val programmesByChannelId = HashMap<String, MutableList<XmlTvProgramme>>(4096)

        var event = xpp.eventType

        var currentChannelId: String? = null
        var currentProgrammeChannel: String? = null
        var currentProgrammeStart = 0L
        var currentProgrammeStop = 0L
        var currentProgrammeTitle: String? = null
        var currentProgrammeDesc: String? = null
        
        // Keep programmes from 6h before now to 12h after now
        val windowPastMs = 6L * 60L * 60L * 1000L
        val windowFutureMs = 12L * 60L * 60L * 1000L
        val windowStartMs = nowMs - windowPastMs
        val windowEndMs = nowMs + windowFutureMs

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (xpp.name) {
                        "channel" -> {
                            // A channel without an id leaves this null, so its display names are
                            // skipped.
                            currentChannelId = xpp.getAttributeValue(null, "id")
                        }
                        "display-name" -> {
                            val cid = currentChannelId
                            if (cid != null) {
                                // nextText leaves the parser on the closing tag, and the loop's
                                // next() then steps past it.
                                val txt = xpp.nextText()?.trim().orEmpty()
                                if (txt.isNotEmpty()) {
                                    channelIdToNames
                                        .getOrPut(cid) { ArrayList() }
                                        .add(txt)
                                }
                            }
                        }
                        "programme" -> {
                            currentProgrammeChannel = xpp.getAttributeValue(null, "channel")
                            val startStr = xpp.getAttributeValue(null, "start") ?: ""
                            val stopStr = xpp.getAttributeValue(null, "stop") ?: ""
                            // Missing or unparseable times become 0, and a start of 0 always
                            // passes the window test.
                            currentProgrammeStart = parseXmlTvTime(startStr)
                            currentProgrammeStop = parseXmlTvTime(stopStr)
                            currentProgrammeTitle = null
                            currentProgrammeDesc = null
                        }
                        "title" -> {
                            // When a programme has several titles, the last one wins.
                            currentProgrammeTitle = xpp.nextText()?.trim()
                        }
                        "desc" -> {
                             // A blank desc leaves any earlier description of the same programme
                             // in place.
                             val d = xpp.nextText()?.trim()
                             if (!d.isNullOrBlank()) {
                                 // Truncate description to avoid bloat
                                 currentProgrammeDesc = d.take(400)
                             }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (xpp.name) {
                        "channel" -> {
                            currentChannelId = null
                        }
                        "programme" -> {
                            val ch = currentProgrammeChannel
                            val title = currentProgrammeTitle
                            if (ch != null && !title.isNullOrBlank()) {
                                // Accept programme if it overlaps the time window
                                // Overlap: (start <= windowEnd) && (stop >= windowStart)
                                // A missing/0 'stop' is treated as open ended.
                                val effectiveStop = if (currentProgrammeStop == 0L) Long.MAX_VALUE else currentProgrammeStop
                                
                                // With nowMs at noon, the window runs from 06:00 to midnight: a
                                // 05:00–06:30 show is kept, a 04:00–05:59 show is dropped, and a
                                // show starting at 23:59 is kept. The stored stop stays 0 rather
                                // than Long.MAX_VALUE.
                                if (currentProgrammeStart <= windowEndMs && effectiveStop >= windowStartMs) {
                                    programmesByChannelId
                                        .getOrPut(ch) { ArrayList() }
                                        .add(XmlTvProgramme(
                                            currentProgrammeStart,
                                            currentProgrammeStop,
                                            title,
                                            currentProgrammeDesc
                                        ))
                                }
                            }
                            // Clearing these fields stops the next programme from inheriting
                            // values when its own tags or attributes are missing.
                            currentProgrammeChannel = null
                            currentProgrammeTitle = null
                            currentProgrammeDesc = null
                            currentProgrammeStart = 0L
                            currentProgrammeStop = 0L
                        }
                    }
                }
            }
            event = xpp.next()
        }

        // Sort programmes per channel by start time
        for ((_, list) in programmesByChannelId) {
            if (list.size > 1) {
                // sortBy is stable, so programmes with equal starts keep their document order.
                list.sortBy { it.startMs }
            }
        }

        val channelMap: Map<String, List<String>> = channelIdToNames.mapValues { it.value.toList() }
        val progMap: Map<String, List<XmlTvProgramme>> = programmesByChannelId.mapValues { it.value.toList() }
        Log.d(TAG, "parseInternal gz=$gz channels=${channelMap.size} programmesChannels=${progMap.size}")
        return Parsed(channelMap, progMap)
    }

    private fun parseXmlTvTime(raw: String): Long {
        if (raw.isBlank()) return 0L
        val trimmed = raw.trim()

        // A 14-digit stamp followed directly by a signed four-digit offset gets a space inserted
        // so that it fits the "yyyyMMddHHmmss Z" pattern. Stamps that already have the space pass
        // through unchanged.
        val normalized = Regex("^(\\d{14})([+\\-]\\d{4})$")
            .replace(trimmed, "$1 $2")

        return try {
            val hasOffset = Regex("\\d{14}\\s+[+\\-]\\d{4}$").containsMatchIn(normalized)
            val fmt = if (hasOffset) {
                SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            } else {
                // Stamps without an offset are read as UTC.
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            }
            // Leniency lets out-of-range fields roll over, so hour 24 becomes midnight of the next
            // day. Text the pattern cannot parse throws, and the catch turns that into 0.
            fmt.isLenient = true
            fmt.parse(normalized)?.time ?: 0L
        } catch (e: Throwable) {
            0L
        }
    }

    /**
     * Lowercasing ignores the device's locale. Everything outside a-z and 0-9 is then dropped, so
     * "Télé 5 HD" becomes "tele5hd" and names written only in non-Latin scripts become empty.
     */
    fun normalizeName(s: String): String {
        val lower = s.lowercase(Locale.ROOT).trim()
        // NFD splits each accented letter into a base letter plus combining marks, which the next
        // line removes.
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val noDiacritics = nfd.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return noDiacritics.replace("[^a-z0-9]+".toRegex(), "")
    }
}
