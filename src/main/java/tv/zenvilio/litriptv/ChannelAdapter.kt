package tv.zenvilio.litriptv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ChannelAdapter(
    private var channels: List<IptvChannel>,
    private val logoProvider: (IptvChannel) -> String?,
    private val onSelect: (IptvChannel) -> Unit,
    private val onFocus: (IptvChannel) -> Unit,
    private val leftTargetId: Int,
    private val rightTargetId: Int,

    // Pide prefetch de logo para un canal que se muestra sin logo válido
    private val onNeedLogo: ((IptvChannel, Int) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.ivLogo)
        val name: TextView = v.findViewById(R.id.tvName)
    }

    private var selectedStreamUrl: String? = null

    fun submit(newChannels: List<IptvChannel>) {
        channels = newChannels

        // Si el canal seleccionado ya no existe en la lista, limpia selección (evita "selected" fantasma)
        if (selectedStreamUrl != null) {
            val stillExists = channels.any { it.streamUrl == selectedStreamUrl }
            if (!stillExists) selectedStreamUrl = null
        }

        notifyDataSetChanged()
    }
    fun setSelectedChannel(ch: IptvChannel) {
        // Ahora queremos 1 solo “selected” visual, así que marcamos el stream seleccionado
        // y refrescamos solo los items que cambiaron (old/new), no toda la lista.
        val oldIdx = channels.indexOfFirst { it.streamUrl == selectedStreamUrl }
        // oldIdx must be read before this assignment. Only the first row with each streamUrl gets
        // refreshed, although every row sharing the URL renders as selected.
        selectedStreamUrl = ch.streamUrl
        val newIdx = channels.indexOfFirst { it.streamUrl == selectedStreamUrl }

        if (oldIdx >= 0) notifyItemChanged(oldIdx)
        if (newIdx >= 0) notifyItemChanged(newIdx)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = channels.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = channels[position]

        holder.name.text = ch.name

        // -------------------------------------------------------------
        // LOGO ANTI-PARPADEO
        // - Normaliza el logo (acepta solo http/https).
        // - Usa el logo del canal; si no vale, el del logoProvider.
        // - Si no hay logo válido, mostramos placeholder y pedimos prefetch (async).
        // - Importante: si Glide falla, también ponemos placeholder (no se queda el viejo).
        // -------------------------------------------------------------
        val direct = sanitizeUrl(ch.logoUrl)
        val fallback = logoProvider(ch)
        // The channel's own logo wins; logoProvider is used only when that URL is blank or not
        // http/https.
        val logoUrl = direct ?: sanitizeUrl(fallback)

        // Mantener width/margins para no “saltar” el layout
        holder.logo.visibility = View.VISIBLE

        if (logoUrl.isNullOrBlank()) {
            // Cancels any pending load on this recycled view so an older request cannot overwrite
            // the placeholder.
            Glide.with(holder.logo).clear(holder.logo)
            holder.logo.setImageResource(R.drawable.ic_logo_placeholder)
            // Fires on every bind that has no valid logo, so the same channel and position may be
            // requested repeatedly while scrolling.
            onNeedLogo?.invoke(ch, position)   // pedir prefetch
        } else {
            Glide.with(holder.logo)
                .load(logoUrl)
                .placeholder(R.drawable.ic_logo_placeholder)
                .error(R.drawable.ic_logo_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(holder.logo)
        }

        // Selección
        holder.itemView.isSelected = ch.streamUrl == selectedStreamUrl

        // Foco
        val view = holder.itemView
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.nextFocusLeftId = leftTargetId
        view.nextFocusRightId = rightTargetId

        // Replaced on every bind, so the listener always captures this position's channel.
        view.setOnFocusChangeListener { _, hasFocus ->
            view.isActivated = hasFocus
            holder.name.isSelected = hasFocus
            if (hasFocus) onFocus(ch)
        }

        view.setOnKeyListener { v, keyCode, event ->
            val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

            // Other keys return false so D-pad moves focus normally; confirm keys are consumed on
            // both DOWN and UP, but click fires only once, on UP.
            if (!isOk) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_UP) v.performClick()
            true
        }

        view.setOnClickListener { onSelect(ch) }
    }

    /**
     * Listeners are dropped so a recycled view cannot report the channel it showed before.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // Limpieza para evitar des-sincronizaciones y prevenir recicladas raras
        Glide.with(holder.logo).clear(holder.logo)
        holder.logo.setImageDrawable(null)
        holder.itemView.setOnKeyListener(null)
        holder.itemView.setOnClickListener(null)
        holder.itemView.setOnFocusChangeListener(null)
    }

    private fun sanitizeUrl(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return null
        return if (s.startsWith("http://") || s.startsWith("https://")) s else null
    }
}
