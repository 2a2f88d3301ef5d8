/*
 * Tests the list picker: each test serves a config.json, or none, sets the login flag and waits
 * for the three list slots to leave their loading text. It covers the accepted response shapes,
 * which ES and WORLD buttons are enabled, the extras passed to IptvActivity, failure dialogs,
 * expiry labels and colours, the redirect to login and the network LEDs.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IptvSelectActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Ordered slot by slot, ES then WORLD, so enabled() reads in pairs: indexes 2 and 3 are list
     * 2.
     */
    private val buttons = listOf(R.id.btnList1Es, R.id.btnList1World, R.id.btnList2Es, R.id.btnList2World, R.id.btnList3Es, R.id.btnList3World)

    /**
     * A null config leaves config.json unserved, which shows as HTTP 404; the login flag is set
     * first because without it the picker goes to LoginActivity.
     */
    private fun open(config: String?): IptvSelectActivity {
        val data = Served.fresh()
        if (config != null) data.put("config.json", config)
        AuthPrefs.setOk(ctx, true)
        val a = Robolectric.buildActivity(IptvSelectActivity::class.java).setup().get()
        waitFor("the lists") { a.text(R.id.tvList1) != "Cargando…" }
        return a
    }

    private fun IptvSelectActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun IptvSelectActivity.enabled() = buttons.map { findViewById<Button>(it).isEnabled }

    /**
     * Finds the label inside the spanned text and requires exactly one colour span over it,
     * returning that colour.
     */
    private fun IptvSelectActivity.labelColour(id: Int, label: String): Int {
        val t = findViewById<TextView>(id).text as Spanned
        val start = t.toString().indexOf(label)
        assertTrue("$label in $t", start >= 0)
        return t.getSpans(start, start + label.length, ForegroundColorSpan::class.java).single().foregroundColor
    }

    private fun errorMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun pickingAListOpensTheBrowserWithItsExtras() {
        // The list with id 2 fills slot 2 though it is the only entry; its expiry shows as
        // dd/MM/yyyy and only slot 2's two buttons are enabled.
        val a = open("""{"lists":[{"id":2,"name":"Deportes","url":"https://iptv-worker.example/l2.m3u","expiresAt":"2099-05-01"}]}""")
        assertEquals("Deportes  (Expira: 01/05/2099)", a.text(R.id.tvList2))
        assertEquals(listOf(false, false, true, true, false, false), a.enabled())
        a.findViewById<Button>(R.id.btnList2World).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(IptvActivity::class.java.name, i.component!!.className)
        assertEquals("https://iptv-worker.example/l2.m3u", i.getStringExtra("m3u_url"))
        assertEquals("Deportes  (Expira: 01/05/2099)", i.getStringExtra("list_name"))
        assertEquals("WORLD", i.getStringExtra("mode"))
    }

    @Test
    fun theThreeResponseShapesAreAccepted() {
        val item = """{"id":1,"name":"Uno","url":"https://iptv-worker.example/1.m3u"}"""
        // Accepted bodies: an object with a lists array, a bare array, and a JSON string holding
        // that array with its quotes escaped; no expiresAt gives INDEFINIDA.
        for (body in listOf("""{"lists":[$item]}""", "[$item]", "\"[${item.replace("\"", "\\\"")}]\"")) {
            val a = open(body)
            assertEquals(body, "Uno  (Expira: INDEFINIDA)", a.text(R.id.tvList1))
            assertEquals(body, listOf(true, true, false, false, false, false), a.enabled())
        }
    }

    @Test
    fun aFailingConfigGreysEverythingAndShowsTheError() {
        // Each failure, a missing file, an HTML page or truncated JSON, resets the labels to LISTA
        // 1-3, disables all six buttons and shows a dialog whose message names the cause.
        for ((body, expected) in listOf(
            null to "HTTP 404",
            "<!DOCTYPE html><html>down</html>" to "Respuesta no JSON (HTML)",
            "{\"lists\": [" to "JSON inválido"
        )) {
            val a = open(body)
            assertEquals(listOf("LISTA 1", "LISTA 2", "LISTA 3"), listOf(R.id.tvList1, R.id.tvList2, R.id.tvList3).map { a.text(it) })
            assertEquals(List(6) { false }, a.enabled())
            val msg = errorMessage()
            assertTrue(msg, msg.startsWith("Error cargando /lists") && msg.contains(expected))
        }
    }

    @Test
    fun listsWithoutAnyUrlShowTheToast() {
        open("""{"lists":[{"id":1,"name":"Sin URL","url":""}]}""")
        assertEquals("El Worker respondió, pero no hay URLs en /lists", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiryLabelsAndColours() {
        // today is split so the expected label can be rebuilt as dd/MM/yyyy.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val d = today.split("-")
        // A past date is red; an expiry at 23:00Z today and a missing expiry are both green.
        val a = open("""{"lists":[
            {"id":1,"name":"A","url":"u","expiresAt":"2001-02-03"},
            {"id":2,"name":"B","url":"u","expiresAt":"${today}T23:00:00Z"},
            {"id":3,"name":"C","url":"u"}]}""")
        val green = Color.parseColor("#4CAF50")
        assertEquals(Color.parseColor("#F44336"), a.labelColour(R.id.tvList1, "03/02/2001"))
        assertEquals(green, a.labelColour(R.id.tvList2, "${d[2]}/${d[1]}/${d[0]}"))
        assertEquals(green, a.labelColour(R.id.tvList3, "INDEFINIDA"))

        // Month 13 and day 45 make no valid date, yet the parts are still shown reordered and in
        // green.
        val b = open("""{"lists":[{"id":1,"name":"M","url":"u","expiresAt":"2001-13-45"}]}""")
        assertEquals(green, b.labelColour(R.id.tvList1, "45/13/2001"))
    }

    @Test
    fun withoutTheLoginFlagItGoesBackToLogin() {
        // No setOk call here, so the login flag is unset; the picker starts LoginActivity and
        // finishes.
        val a = Robolectric.buildActivity(IptvSelectActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun ledsFollowTheNetwork() {
        // Capabilities with VALIDATED and the VPN transport are set for the active network and
        // handed to every registered callback, turning both LEDs on; empty capabilities and onLost
        // then turn both off without closing the activity.
        val a = open("""{"lists":[]}""")
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        fun led(id: Int) = shadowOf(a.findViewById<View>(id).background).createdFromResId
        assertEquals(R.drawable.led_on, led(R.id.ledInternet))
        assertEquals(R.drawable.led_on, led(R.id.ledVpn))

        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        assertEquals(R.drawable.led_off, led(R.id.ledInternet))
        assertEquals(R.drawable.led_off, led(R.id.ledVpn))
        assertFalse(a.isFinishing)

        // The system calls back on a thread of its own; the LEDs change on the main thread.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Right after the other thread's onAvailable the internet LED is still off; it turns on
        // only once the main looper runs its queue.
        Thread { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }.apply { start(); join() }
        assertEquals(R.drawable.led_off, led(R.id.ledInternet))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.led_on, led(R.id.ledInternet))
    }
}
