/*
 * Fetches up to three list entries from Config.CONFIG_URL and shows each as a title with a
 * coloured expiry label. It enables the ES and WORLD buttons only for lists that came back with a
 * URL, and those buttons launch IptvActivity with the URL, the shown title and the mode. The url
 * and exp fields are written only by the load coroutine and are read later by the click listeners.
 * Two LEDs show whether the active network has internet and whether it is a VPN; they are drawn
 * once in onCreate and then redrawn by a callback that lives from onStart to onStop. After a load,
 * and after the error dialog closes, focus moves to the first enabled button so a D-pad always has
 * a target.
 */
package tv.zenvilio.litriptv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class IptvSelectActivity : AppCompatActivity() {

    companion object {
        /**
         * Put into the IptvActivity intent by openList; the buttons pass either "ES" or "WORLD".
         */
        const val EXTRA_MODE = "mode" // "ES" | "WORLD"
    }

    private lateinit var tv1: TextView
    private lateinit var tv2: TextView
    private lateinit var tv3: TextView

    private lateinit var b1es: Button
    private lateinit var b1world: Button
    private lateinit var b2es: Button
    private lateinit var b2world: Button
    private lateinit var b3es: Button
    private lateinit var b3world: Button

    private lateinit var ledInternet: View
    private lateinit var ledVpn: View

    /**
     * After a load each of these is either null or a non-blank URL; null keeps that list's buttons
     * disabled.
     */
    private var url1: String? = null
    private var url2: String? = null
    private var url3: String? = null

    // Fechas expiración (YYYY-MM-DD) desde el Worker
    private var exp1: String? = null
    /**
     * The raw expiry text from the response, or null when blank; buildListTitle turns null into
     * "INDEFINIDA".
     */
    private var exp2: String? = null
    private var exp3: String? = null

    /**
     * Non-null only while the network callback is registered, so it also stops startNetworkWatcher
     * from registering twice.
     */
    private var cm: ConnectivityManager? = null
    private var networkCb: ConnectivityManager.NetworkCallback? = null

    // Evitar “cola” de errores
    private var errorDialogShowing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Si no está autorizado, volvemos al login.
        if (!AuthPrefs.isOk(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_iptv_select)

        tv1 = findViewById(R.id.tvList1)
        tv2 = findViewById(R.id.tvList2)
        tv3 = findViewById(R.id.tvList3)

        b1es = findViewById(R.id.btnList1Es)
        b1world = findViewById(R.id.btnList1World)
        b2es = findViewById(R.id.btnList2Es)
        b2world = findViewById(R.id.btnList2World)
        b3es = findViewById(R.id.btnList3Es)
        b3world = findViewById(R.id.btnList3World)

        ledInternet = findViewById(R.id.ledInternet)
        ledVpn = findViewById(R.id.ledVpn)

        // Estado inicial: todo apagado hasta que /lists responda
        setAllEnabled(false)

        // The click listeners read these TextViews at click time, so before the load ends the name
        // passed on would be this placeholder.
        tv1.text = "Cargando…"
        tv2.text = "Cargando…"
        tv3.text = "Cargando…"

        // Paints the LEDs right away; live updates only start when onStart registers the callback.
        refreshLedsOnce()
        loadListsFromWorker()

        // Both url1 and tv1.text are read when the button is pressed. The name sent on is
        // therefore the full title, including the "  (Expira: …)" suffix.
        b1es.setOnClickListener { openList(url1, tv1.text.toString(), "ES") }
        b1world.setOnClickListener { openList(url1, tv1.text.toString(), "WORLD") }

        b2es.setOnClickListener { openList(url2, tv2.text.toString(), "ES") }
        b2world.setOnClickListener { openList(url2, tv2.text.toString(), "WORLD") }

        b3es.setOnClickListener { openList(url3, tv3.text.toString(), "ES") }
        b3world.setOnClickListener { openList(url3, tv3.text.toString(), "WORLD") }
    }

    /**
     * Paired with onStop so the callback is registered only while the screen is visible.
     */
    override fun onStart() {
        super.onStart()
        startNetworkWatcher()
    }

    override fun onStop() {
        super.onStop()
        stopNetworkWatcher()
    }

    private fun setAllEnabled(enabled: Boolean) {
        b1es.isEnabled = enabled
        b1world.isEnabled = enabled

        b2es.isEnabled = enabled
        b2world.isEnabled = enabled

        b3es.isEnabled = enabled
        b3world.isEnabled = enabled
    }

    /**
     * Ids other than 1, 2 and 3 are ignored.
     */
    private fun setEnabledForList(listId: Int, enabled: Boolean) {
        when (listId) {
            1 -> {
                b1es.isEnabled = enabled
                b1world.isEnabled = enabled
            }
            2 -> {
                b2es.isEnabled = enabled
                b2world.isEnabled = enabled
            }
            3 -> {
                b3es.isEnabled = enabled
                b3world.isEnabled = enabled
            }
        }
    }

    /**
     * The fetch runs on Dispatchers.IO; parsing and every view update run back on the main thread.
     * Any throwable from the fetch, the parsing or a missing "lists" key lands in the single
     * catch.
     */
    private fun loadListsFromWorker() {
        val workerUrl = Config.CONFIG_URL

        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) { Net.getText(workerUrl) }
                val root = parseListsResponseToRoot(raw)

                // ✅ Caché EPG puede tardar; la hacemos en background sin bloquear UI
                lifecycleScope.launch(Dispatchers.IO) {
                    runCatching { EpgStore.get(applicationContext).ensureLoaded() }
                }

                // Throws JSONException if "lists" is missing or is not an array, which leads to
                // the catch branch.
                val arr = root.getJSONArray("lists")

                var name1 = "LISTA 1"
                var name2 = "LISTA 2"
                var name3 = "LISTA 3"

                // Cleared before the loop so a list missing from this response leaves no URL from
                // an earlier call.
                url1 = null
                url2 = null
                url3 = null

                exp1 = null
                exp2 = null
                exp3 = null

                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Entries without a numeric id get -1 and are skipped. If an id repeats, the
                    // later entry overwrites the earlier one.
                    val id = o.optInt("id", -1)
                    val name = o.optString("name", "")
                    val url = o.optString("url", "")
                    // "expiresAt" takes priority and "expires" is the fallback; a blank result
                    // becomes null.
                    val exp = o.optString("expiresAt", o.optString("expires", "")).takeIf { it.isNotBlank() }

                    when (id) {
                        // A blank URL becomes null, so the buttons stay disabled and openList
                        // would show its toast.
                        1 -> { name1 = name.ifBlank { "LISTA 1" }; url1 = url.ifBlank { null }; exp1 = exp }
                        2 -> { name2 = name.ifBlank { "LISTA 2" }; url2 = url.ifBlank { null }; exp2 = exp }
                        3 -> { name3 = name.ifBlank { "LISTA 3" }; url3 = url.ifBlank { null }; exp3 = exp }
                    }
                }

                tv1.text = buildListTitle(name1, exp1)
                tv2.text = buildListTitle(name2, exp2)
                tv3.text = buildListTitle(name3, exp3)

                // Activa únicamente botones cuyas listas tengan URL
                setAllEnabled(false)
                // Only lists with a URL get their pair of buttons enabled again.
                setEnabledForList(1, !url1.isNullOrBlank())
                setEnabledForList(2, !url2.isNullOrBlank())
                setEnabledForList(3, !url3.isNullOrBlank())

                restoreFocusToFirstEnabled()

                // The response was valid but gave nothing to open, so the user is told instead of
                // facing only grey buttons.
                val anyUrl = !url1.isNullOrBlank() || !url2.isNullOrBlank() || !url3.isNullOrBlank()
                if (!anyUrl) {
                    Toast.makeText(this@IptvSelectActivity, "El Worker respondió, pero no hay URLs en /lists", Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                // Names are reset without expiry labels and every button is disabled, so no stale
                // URL can be opened after a failed load.
                setAllEnabled(false)
                // ✅ Si falla /lists => todo en gris + diálogo OK
                tv1.text = "LISTA 1"
                tv2.text = "LISTA 2"
                tv3.text = "LISTA 3"

                val msg = buildNiceErrorMessage(workerUrl, t)
                showErrorDialog(msg)

                // TV: con botones deshabilitados, el foco puede quedarse fuera; lo recolocamos.
                restoreFocusToFirstEnabled()
            }
        }
    }

    /**
     * Formato del título:
     * "{name}  (Expira: DD/MM/AAAA)"  o  "{name}  (Expira: INDEFINIDA)"
     * Y pintamos SOLO la fecha/etiqueta en verde (#4CAF50) o rojo (#F44336).
     */
    private fun buildListTitle(name: String, expiresAt: String?): CharSequence {
        // A value with a time part such as "YYYY-MM-DDThh:mm" is cut to its first ten characters
        // and shown as "DD/MM/YYYY". A blank or null value gives a green "INDEFINIDA".
        val raw = expiresAt?.trim().orEmpty()
        val green = Color.parseColor("#4CAF50")
        val red = Color.parseColor("#F44336")

        val label: String
        val color: Int

        if (raw.isBlank()) {
            label = "INDEFINIDA"
            color = green
        } else {
            val iso = raw.take(10) // "YYYY-MM-DD" si viene con hora
            label = formatDateDMY(iso)
            color = if (isExpired(iso)) red else green
        }

        val full = "$name  (Expira: $label)"
        val sb = SpannableStringBuilder(full)
        // The label is always contained in full, so the check passes. The span colours only the
        // label's first occurrence.
        val start = full.indexOf(label)
        if (start >= 0) {
            sb.setSpan(ForegroundColorSpan(color), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    private fun formatDateDMY(iso: String): String {
        return try {
            // Splits on dashes and reverses the three parts. Any input that does not give exactly
            // three parts is returned unchanged.
            val parts = iso.split("-")
            if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else iso
        } catch (_: Throwable) {
            iso
        }
    }

    private fun isExpired(iso: String): Boolean {
        return try {
            // With lenient parsing off, an impossible day or month throws. The catch then returns
            // false, so an unparseable expiry is never painted red.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.isLenient = false
            val exp = sdf.parse(iso) ?: return false

            // "Hoy" (sin horas) para evitar que se caduque por la hora del día.
            val todayCal = Date()
            // Formatting and re-parsing today's date drops the time of day, giving midnight in the
            // default time zone. An expiry equal to today is not before that midnight, so it stays
            // green for the whole day.
            val todayMidnight = sdf.parse(sdf.format(todayCal)) ?: todayCal
            exp.before(todayMidnight)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * El Worker /lists puede devolver:
     * - {"lists":[...]}   (lo normal)
     * - [ ... ]          (array)
     * - "[ ... ]"        (string con JSON)
     */
    private fun parseListsResponseToRoot(raw: String): JSONObject {
        val txt = raw.trim()

        // An HTML page, for example from a proxy or an error page, is rejected early with its
        // first 80 characters so the dialog shows what actually arrived.
        if (txt.startsWith("<!DOCTYPE", ignoreCase = true) || txt.startsWith("<html", ignoreCase = true)) {
            throw JSONException("Respuesta no JSON (HTML). Primeros chars: " + txt.take(80))
        }

        val any = try {
            // nextValue may return a JSONObject, a JSONArray, a String, a number, a boolean or
            // JSONObject.NULL. Only the first three are accepted below.
            JSONTokener(txt).nextValue()
        } catch (e: Throwable) {
            throw JSONException("JSON inválido. Primeros chars: " + txt.take(120))
        }

        return when (any) {
            is JSONObject -> any
            is JSONArray -> JSONObject().put("lists", any)
            is String -> {
                val inner = any.trim()
                // Only one level of JSON-in-a-string is unwrapped. If this inner parse throws, the
                // exception goes straight to the caller's catch.
                val innerAny = JSONTokener(inner).nextValue()
                when (innerAny) {
                    is JSONObject -> innerAny
                    is JSONArray -> JSONObject().put("lists", innerAny)
                    else -> throw JSONException("JSON string no soportado. Primeros chars: " + inner.take(120))
                }
            }
            else -> throw JSONException("Tipo JSON no soportado: " + any.javaClass.simpleName)
        }
    }

    /**
     * The flag lets only one dialog be open at a time, so repeated failures do not stack dialogs.
     */
    private fun showErrorDialog(message: String) {
        if (errorDialogShowing) return
        errorDialogShowing = true

        runCatching {
            val dlg = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Cerrar") { d, _ -> d.dismiss() }
                .setOnDismissListener {
                    // Also runs when the dialog is cancelled with BACK, because cancelling
                    // dismisses it as well.
                    errorDialogShowing = false
                    restoreFocusToFirstEnabled()
                }
                .setCancelable(true)
                .create()

            dlg.show()
            // Gives the D-pad a target inside the dialog.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        }.onFailure {
            // If building or showing the dialog fails, the flag is cleared so later errors can
            // still show, and the message falls back to a toast.
            errorDialogShowing = false
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The order of this list sets the priority. If no button is enabled, nothing requests focus.
     */
    private fun restoreFocusToFirstEnabled() {
        val candidates = listOf(
            b1es, b1world,
            b2es, b2world,
            b3es, b3world
        )
        val first = candidates.firstOrNull { it.isEnabled }
        // Posting delays the request until the current UI work has finished, so it takes effect
        // after the enable changes.
        first?.post { first.requestFocus() }
    }

    /**
     * The detail is capped at 220 characters so a long exception message cannot swamp the dialog.
     */
    private fun buildNiceErrorMessage(url: String, t: Throwable): String {
        val type = t.javaClass.simpleName
        val detail = (t.message ?: "").take(220)

        // A URL that does not parse shows "?" as its host instead of throwing from inside the
        // catch block.
        val host = try { URL(url).host } catch (_: Exception) { "?" }

        // Besides the exception type, the message text is checked, since a chain failure can reach
        // here wrapped in another exception.
        val isSsl = t is SSLHandshakeException || detail.contains("Chain validation failed", ignoreCase = true)
        return if (isSsl) {
            buildString {
                append("SSL en /lists (host=$host)\n")
                append("Tipo: $type\n")
                append("Detalle: ").append(if (detail.isNotBlank()) detail else "Chain validation failed").append("\n\n")
                append("Posibles causas:\n")
                append("• Hora/fecha mal en el dispositivo\n")
                append("• Certificados raíz antiguos (Android TV/Fire)\n")
                append("• Cadena de certificado del servidor incompleta")
            }
        } else {
            buildString {
                append("Error cargando /lists\n")
                append("Host=$host\n")
                append("Tipo: $type\n")
                append("Detalle: ").append(if (detail.isNotBlank()) detail else t.toString())
            }
        }
    }

    private fun openList(m3uUrl: String?, listName: String, mode: String) {
        // The buttons are normally disabled when there is no URL; this check still covers a click
        // that runs anyway.
        if (m3uUrl.isNullOrBlank()) {
            Toast.makeText(this, "Esta lista no tiene URL configurada", Toast.LENGTH_SHORT).show()
            return
        }

        val i = Intent(this, IptvActivity::class.java)
        i.putExtra(IptvActivity.EXTRA_M3U_URL, m3uUrl)
        i.putExtra(IptvActivity.EXTRA_LIST_NAME, listName)
        i.putExtra(EXTRA_MODE, mode)
        // The activity is not finished, so BACK from the list returns here.
        startActivity(i)
        // NO finish() — así, en la lista, BACK vuelve aquí.
    }

    // ------- LEDs -------
    private fun startNetworkWatcher() {
        // A second onStart without an onStop in between does nothing.
        if (cm != null) return
        cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The system calls back on a thread of its own; the LEDs are views, so they change on
        // the main thread.
        networkCb = object : ConnectivityManager.NetworkCallback() {
            // The callbacks arrive off the main thread, and refreshLedsOnce reads the
            // activeNetwork again rather than the network it is given.
            override fun onAvailable(network: Network) = runOnUiThread { refreshLedsOnce() }
            override fun onLost(network: Network) = runOnUiThread { refreshLedsOnce() }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = runOnUiThread { refreshLedsOnce() }
        }

        try {
            val req = NetworkRequest.Builder().build()
            // If registration fails, the LEDs are painted once and then stay as they are until the
            // next onStart.
            cm?.registerNetworkCallback(req, networkCb!!)
        } catch (_: Throwable) {
            refreshLedsOnce()
        }
    }

    private fun stopNetworkWatcher() {
        // Errors while unregistering are ignored. Clearing both fields lets the next onStart
        // register again.
        try { networkCb?.let { cm?.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        networkCb = null
        cm = null
    }

    private fun refreshLedsOnce() {
        // Falls back to a fresh service lookup when no watcher is running, as happens in onCreate
        // before onStart.
        val cmNow = cm ?: (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val active = cmNow.activeNetwork
        val caps = active?.let { cmNow.getNetworkCapabilities(it) }

        // NET_CAPABILITY_INTERNET alone is enough, so the LED lights for a network that claims
        // internet even if it has not been validated.
        val hasInternet = caps?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } ?: false

        // Checks only the active network, so the LED is on when the default network runs over a
        // VPN transport.
        val vpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

        // Swaps the background drawable according to the state, using the activity theme.
        ledInternet.background = resources.getDrawable(if (hasInternet) R.drawable.led_on else R.drawable.led_off, theme)
        ledVpn.background = resources.getDrawable(if (vpn) R.drawable.led_on else R.drawable.led_off, theme)
    }
}
