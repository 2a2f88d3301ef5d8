/*
 * Stand-in for the servers the app talks to: the worker (iptv-worker.example: /config with the
 * lists and the EPG feeds, /groups_es), the logos worker (logos.worker.example: /) and the hosts
 * that the config points at (M3U lists, XMLTV feeds, streams, logos). None of them exists here.
 * It serves HTTPS on 127.0.0.1:443 from a data folder that it is given, reading the files at each
 * request: /config, /groups_es and / answer config.json, groups_es.json and logos.json, with the
 * JSON's "version" as ETag (HEAD answers the same headers with no body); any other path answers
 * the file of that name, its bytes as they are on disk, 404 when there is none. The certificate
 * comes from the keystore named by -Dstub.keystore (android/prepare.sh makes it), and the JVM
 * reaches the hosts through -Djdk.net.hosts.file (pom.xml).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    /** The folder served; a caller may point it elsewhere at any time. */
    @Volatile var dataDir: File? = null

    /** "METHOD host/path" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    private var server: HttpsServer? = null
    private val named = mapOf("/config" to "config.json", "/groups_es" to "groups_es.json", "/" to "logos.json")
    private val version = Regex("\"version\"\\s*:\\s*\"([^\"]*)\"")

    @Synchronized
    fun start(data: File) {
        dataDir = data
        if (server != null) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> ex.use { answer(it) } }
            start()
        }
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}$path")
        val file = dataDir?.let { File(it, named[path] ?: path.removePrefix("/")) }
        if (file == null || !file.isFile) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val body = file.readBytes()
        if (file.name.endsWith(".json")) {
            version.find(String(body, Charsets.UTF_8))?.let { ex.responseHeaders.add("ETag", "\"${it.groupValues[1]}\"") }
        }
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(200, if (head) -1 else body.size.toLong())
        if (!head) ex.responseBody.write(body)
    }
}

/** Serves the data folder given as the first argument until the process is ended. */
fun main(args: Array<String>) {
    StubServer.start(File(args.firstOrNull() ?: error("usage: StubServer <data folder>")))
    println("Stand-in serving ${args[0]} on https://127.0.0.1:443")
}
