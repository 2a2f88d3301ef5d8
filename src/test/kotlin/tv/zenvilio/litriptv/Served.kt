package tv.zenvilio.litriptv

import java.io.File
import java.nio.file.Files
import stubs.StubServer

/**
 * Test support: the servers' stand-in serving a fresh folder, and the app's per-process
 * singletons dropped, since Robolectric gives each test a new application but keeps statics.
 */
object Served {
    fun fresh(): File {
        val dir = Files.createTempDirectory("served").toFile()
        StubServer.start(dir)
        StubServer.requests.clear()
        for ((cls, field) in listOf(
            GroupsEsRepository::class.java to "instance",
            LogosRepository::class.java to "instance",
            EpgStore::class.java to "repo",
            M3uCache::class.java to "lastCleanupAtMs",
            StreamPlayerFactory::class.java to "extraSlackMs",
            StreamPlayerFactory::class.java to "observedHlsWindowMs"
        )) {
            val f = cls.getDeclaredField(field).apply { isAccessible = true }
            f.set(null, if (f.type == java.lang.Long.TYPE) 0L else null)
        }
        return dir
    }
}

fun File.put(name: String, text: String): File = also { File(it, name).writeText(text) }

/**
 * Runs the main looper, its clock moving 10 ms a turn, until cond holds, while the app's
 * background work goes on.
 */
fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** IptvActivity as the list picker starts it, set up, with its controller. */
fun browser(url: String?, mode: String = "WORLD"): org.robolectric.android.controller.ActivityController<IptvActivity> {
    val i = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), IptvActivity::class.java)
        .putExtra("list_name", "Demo").putExtra("mode", mode)
    if (url != null) i.putExtra("m3u_url", url)
    return org.robolectric.Robolectric.buildActivity(IptvActivity::class.java, i).setup()
}

fun openBrowser(url: String?, mode: String = "WORLD"): IptvActivity = browser(url, mode).get()

/** The laid-out rows of a RecyclerView, in adapter order. */
fun android.app.Activity.rows(rv: Int): List<android.view.View> {
    val r = findViewById<androidx.recyclerview.widget.RecyclerView>(rv)
    return (0 until r.adapter!!.itemCount).mapNotNull { r.findViewHolderForAdapterPosition(it)?.itemView }
}

/** The text of view tv in each laid-out row. */
fun android.app.Activity.names(rv: Int, tv: Int) = rows(rv).map { it.findViewById<android.widget.TextView>(tv).text.toString() }
