package tv.zenvilio.litriptv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * Plain HTTP client for the worker, the lists, the EPG feeds and the logos. Every call throws
 * when the request fails or the status is not 2xx, so the callers' fallbacks run.
 */
object Net {
    private const val TIMEOUT_MS = 15_000

    fun getText(url: String): String = String(getBytes(url), Charsets.UTF_8)

    /** The body as sent: a gzip feed stays gzip. */
    fun getBytes(url: String): ByteArray = request(url, "GET") { it.inputStream.use { s -> s.readBytes() } }

    /** The headers of a HEAD; their names compare without case, as HTTP's do. */
    fun headHeaders(url: String): Map<String, String> = request(url, "HEAD") { c ->
        val out = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        for ((k, v) in c.headerFields) if (k != null && v.isNotEmpty()) out[k] = v.joinToString(",")
        out
    }

    private fun <T> request(url: String, method: String, read: (HttpURLConnection) -> T): T {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return read(c)
        } finally {
            c.disconnect()
        }
    }
}
