/*
 * Lists group names as focusable rows for remote control navigation and keeps one selected index.
 * submit replaces the list and finds the selected group by name. A click, or DPAD-center or Enter
 * on key-up, goes to selectAt. selectAt moves the highlight by refreshing the old and new rows,
 * then reports the chosen name through onSelect.
 */
package tv.zenvilio.litriptv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GroupAdapter(
    private var groups: List<String>,
    private val onSelect: (String) -> Unit,
    private val rightTargetId: Int
) : RecyclerView.Adapter<GroupAdapter.VH>() {

    private var selectedIndex = -1

    fun submit(newGroups: List<String>, selectedGroup: String? = null) {
        groups = newGroups
        // An unknown name makes indexOf return -1, so no row is highlighted.
        selectedIndex = if (selectedGroup == null) -1 else groups.indexOf(selectedGroup)
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tv: TextView = v.findViewById(R.id.tvGroup)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = groups.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = groups[position]
        holder.tv.text = g

        holder.itemView.isSelected = position == selectedIndex
        holder.itemView.setOnFocusChangeListener { _, has ->
            holder.itemView.isActivated = has
            holder.tv.isSelected = has
        }

        // Pressing right from any row sends focus to the view with rightTargetId.
        holder.itemView.nextFocusRightId = rightTargetId

        holder.itemView.setOnClickListener {
            // The position is read when the click happens, so a recycled holder reports the row it
            // shows at that moment.
            selectAt(holder.bindingAdapterPosition)
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            // Both key-down and key-up of OK keys are consumed, but the click fires only on
            // key-up, so one press selects once.
            if (!isOk) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_UP) v.performClick()
            true
        }
    }

    private fun selectAt(pos: Int) {
        if (pos == RecyclerView.NO_POSITION) return
        if (pos !in groups.indices) return

        val old = selectedIndex
        selectedIndex = pos
        if (old != -1) notifyItemChanged(old)
        notifyItemChanged(pos)

        onSelect(groups[pos])
    }
}
