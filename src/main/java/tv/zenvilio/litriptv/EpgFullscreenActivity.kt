/*
 * Shows a full-screen programme guide for one channel: a header with the channel name in the
 * accent colour and today's date, a programme list, and a description pane that scrolls by itself
 * after a programme is picked. onCreate wires the views and adapter, then launches a coroutine.
 * That coroutine makes sure the EPG store is loaded on the IO dispatcher, asks it for the
 * channel's schedule on the Default dispatcher, and hands a time-filtered list to the adapter. The
 * description scroll is one Runnable posted on a main-looper Handler. startDescAutoScroll cancels
 * the previous loop before starting a new one, and onDestroy cancels it.
 */
package tv.zenvilio.litriptv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpgFullscreenActivity : AppCompatActivity() {

    /**
     * Intent extra keys. The tvg id and tvg name go only to the store lookup, while the channel
     * name is used both for the lookup and for the header.
     */
    companion object {
        const val EXTRA_TVG_ID   = "tvg_id"
        const val EXTRA_TVG_NAME = "tvg_name"
        const val EXTRA_CHANNEL_NAME = "channel_name"
    }


    private lateinit var tvTitle: TextView
    private lateinit var tvStatus: TextView
    private lateinit var rv: RecyclerView
    private lateinit var svDesc: ScrollView
    private lateinit var tvDesc: TextView
    private lateinit var tvClose: TextView

    /**
     * The Handler runs on the main looper so the posted runnable can touch views.
     * descScrollRunnable holds the loop that is currently posted, so it can be removed later.
     */
    private val descHandler = Handler(Looper.getMainLooper())
    private var descRunnable: Runnable? = null
    private var descScrollRunnable: Runnable? = null

    private lateinit var adapter: EpgProgrammeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg_fullscreen)

        // A missing channel name becomes empty, which makes the header read "EPG". The tvg id and
        // tvg name stay nullable and are passed to getSchedule as they are.
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty()
        val tvgId       = intent.getStringExtra(EXTRA_TVG_ID)
        val tvgName     = intent.getStringExtra(EXTRA_TVG_NAME)
        tvTitle = findViewById(R.id.tvEpgFsTitle)
        tvStatus = findViewById(R.id.tvEpgFsStatus)
        rv = findViewById(R.id.rvEpgFs)
        svDesc = findViewById(R.id.svEpgFsDesc)
        tvDesc = findViewById(R.id.tvEpgFsDesc)
        tvClose = findViewById(R.id.btnEpgFsClose)


// Título con fecha actual
        val todayStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            .format(Date())


// Título del canal con el color del acento
        val baseName = if (channelName.isNotBlank()) channelName else "EPG"
        val headerRaw = "$baseName - $todayStr"
        val sp = SpannableString(headerRaw)
        val accent = ContextCompat.getColor(this, R.color.iptv_accent)
        // The span covers only the baseName characters. For "EPG" that is indices 0 to 3, so " - "
        // and the date keep the default colour.
        sp.setSpan(ForegroundColorSpan(accent), 0, baseName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTitle.text = sp

        rv.layoutManager = LinearLayoutManager(this)
        adapter = EpgProgrammeAdapter(
            { p ->
                // Mostrar resumen y auto-scrollear suavemente
                val raw = p.desc?.trim().orEmpty()
                // A missing or blank description shows the placeholder. Every selection restarts
                // the auto-scroll from the top.
                tvDesc.text = if (raw.isNotEmpty()) raw else "Sin descripción"
                startDescAutoScroll()
            }
        )
        rv.adapter = adapter

        tvClose.setOnClickListener { finish() }
        // Only ACTION_UP is acted on, so one press closes the screen once instead of firing on
        // both down and up. Other keys return false, which keeps the default D-pad navigation.
        tvClose.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER -> { finish(); true }
                else -> false
            }
        }

        lifecycleScope.launch {
            try {
                tvStatus.text = "EPG: cargando…"
                val store = EpgStore.get(this@EpgFullscreenActivity)
                // When the store is already ready, loading is skipped. Otherwise ensureLoaded runs
                // on IO, and a false result ends the coroutine after showing the status text and a
                // toast.
                val ok = if (store.isReady()) true else withContext(Dispatchers.IO) {
                    store.ensureLoaded()
                }
                if (!ok) {
                    tvStatus.text = "EPG: no disponible"
                    Toast.makeText(this@EpgFullscreenActivity, "EPG no disponible", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // The schedule lookup runs off the main thread, and its result is used back on the
                // main thread.
                val list = withContext(Dispatchers.Default) {
                    store.getSchedule(
                        tvgId,
                        tvgName,
                        channelName
                    )
                }
                // When no programmes match, the adapter is cleared so no stale list remains.
                if (list.isEmpty()) {
                    tvStatus.text = "EPG: no coincide"
                    adapter.submit(emptyList())
                } else {
                    // -------- Filtra: últimas 1h y próximas 24h --------
                    val now = System.currentTimeMillis()
                    val oneHourMs  = 60L * 60L * 1000L
                    val twentyFourHMs = 24L * 60L * 60L * 1000L

                    val from = now - oneHourMs      // pasado 1h
                    val to   = now + twentyFourHMs  // futuro 24h

                    // Filtrado por ventana
                    val filtered = list.filter { it.startMs in from..to }

                    // Si nada cae en la ventana, muestra los primeros 200
                    val shown = if (filtered.isEmpty()) list.take(200) else filtered

                    adapter.submit(shown)
                    tvStatus.text = "EPG: OK"
                }

                // Enfoca la lista
                rv.post { rv.requestFocus() }

            } catch (t: Throwable) {
                tvStatus.text = "EPG: error"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes the pending scroll runnable so it does not keep reposting itself after the
        // screen is gone.
        stopDescAutoScroll()
    }

    private fun stopDescAutoScroll() {
        descScrollRunnable?.let { descHandler.removeCallbacks(it) }
        descScrollRunnable = null
    }

    private fun startDescAutoScroll() {
        // Cancela si había
        stopDescAutoScroll()

        // Asegura que arranque arriba
        svDesc.scrollTo(0, 0)

        // down and lastTime are locals captured by the runnable, so every start begins with fresh
        // direction and timing.
        var down = true
        var lastTime = 0L
        val pxPerSecond = 40

        descScrollRunnable = object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed) return
                val child = tvDesc
                val viewPortH = svDesc.height
                val contentH = child.height
                val maxScroll = (contentH - viewPortH).coerceAtLeast(0)
                // If the text fits in the viewport, the runnable returns without reposting, and
                // scrolling stays stopped until the next selection.
                if (maxScroll <= 0) return

                val now = SystemClock.elapsedRealtime()
                if (lastTime == 0L) lastTime = now
                val dt = now - lastTime
                lastTime = now

                // The step is derived from elapsed time. With ticks about 50 ms apart, 40 * 50 /
                // 1000 gives 2 px per tick. The first tick has dt 0, which is raised to 1 px.
                val stepPx = (pxPerSecond * dt / 1000L).toInt().coerceAtLeast(1)
                val y = svDesc.scrollY

                if (down) {
                    val newY = (y + stepPx).coerceAtMost(maxScroll)
                    svDesc.scrollTo(0, newY)
                    if (newY >= maxScroll) {
                        down = false
                        // Pauses 1200 ms at the bottom before reversing, and 900 ms at the top
                        // below. lastTime is reset so that a pause does not count as scroll time.
                        lastTime = 0L
                        descHandler.postDelayed(this, 1200)
                        return
                    }
                } else {
                    // Scrolling back up uses twice the step, so the return trip takes about half
                    // as long.
                    val newY = (y - stepPx * 2).coerceAtLeast(0)
                    svDesc.scrollTo(0, newY)
                    if (newY <= 0) {
                        down = true
                        lastTime = 0L
                        descHandler.postDelayed(this, 900)
                        return
                    }
                }
                // While moving in either direction, the loop reposts itself every 50 ms.
                descHandler.postDelayed(this, 50)
            }
        }
        // Empieza un poco después de que se elija el foco
        descHandler.postDelayed(descScrollRunnable!!, 900)
    }




}
