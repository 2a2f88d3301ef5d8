/*
 * Shows XmlTvProgramme entries as rows with a time range and a title, and calls optional callbacks
 * when a row gains focus or is clicked. submit replaces the whole list and redraws every row. Each
 * bind then formats that programme's times and wires its listeners.
 */
package tv.zenvilio.litriptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EpgProgrammeAdapter(
    private val onFocus: ((XmlTvProgramme) -> Unit)? = null,
    private val onClick: ((XmlTvProgramme) -> Unit)? = null
) : RecyclerView.Adapter<EpgProgrammeAdapter.VH>() {

    private var items: List<XmlTvProgramme> = emptyList()

    fun submit(list: List<XmlTvProgramme>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTime: TextView = itemView.findViewById(R.id.tvEpgItemTime)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvEpgItemTitle)

        private fun fmt(ms: Long): String {
            // Non-positive timestamps count as unknown and give an empty string.
            if (ms <= 0) return ""
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Times always display in Europe/Madrid time, whatever the device zone is.
            sdf.timeZone = TimeZone.getTimeZone("Europe/Madrid")
            return sdf.format(Date(ms))
        }

        fun bind(p: XmlTvProgramme) {
            val start = fmt(p.startMs)
            val stop = if (p.stopMs > 0) fmt(p.stopMs) else ""
            // When there is no stop time, only the start is shown, such as "20:30" rather than
            // "20:30 - ".
            tvTime.text = if (stop.isNotBlank()) "$start - $stop" else start
            tvTitle.text = p.title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_programme, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        holder.bind(p)

        // View holders are recycled, so both listeners are reset on every bind to capture the
        // current programme rather than the one shown earlier.
        holder.itemView.setOnClickListener { onClick?.invoke(p) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onFocus?.invoke(p)
        }
    }
}
