/*
 * Shows catalog sources as a D-pad friendly list and reports the picked one through onPick.
 * Callers fill the rows with submit, mark the playing source by assigning selectedUrl, and call
 * focusFirst once the list is attached. Every one of these reads or rebinds the same items list.
 */
package app.ixvolor.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ixvolor.R
import app.ixvolor.resolve.CatalogSource

class SourceAdapter(
    private val onPick: (CatalogSource) -> Unit,
) : RecyclerView.Adapter<SourceAdapter.Holder>() {

    private val items = ArrayList<CatalogSource>()
    /**
     * Every assignment rebinds all rows, so only rows whose url equals this value show the
     * selected state and the current-source icon.
     */
    var selectedUrl: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun submit(list: List<CatalogSource>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_source, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val source = items[position]
        val isCurrent = source.url == selectedUrl
        holder.text.text = source.name
        holder.row.isFocusable = true
        holder.row.isSelected = isCurrent
        holder.play?.setImageResource(if (isCurrent) R.drawable.ic_current_source else R.drawable.ic_play)
        holder.row.setOnClickListener { onPick(source) }
        // Only the key-down of D-pad center or Enter picks the source and is consumed; key-up and
        // other keys fall through to default handling.
        holder.row.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                -> {
                    onPick(source)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Runs after the pending layout pass. An off-screen selected row has no holder yet, so focus
     * falls back to row 0, then to the first child view.
     */
    fun focusFirst(list: RecyclerView) {
        list.post {
            val index = items.indexOfFirst { it.url == selectedUrl }.takeIf { it >= 0 } ?: 0
            val holder = list.findViewHolderForAdapterPosition(index)
                ?: list.findViewHolderForAdapterPosition(0)
            holder?.itemView?.requestFocus() ?: list.getChildAt(0)?.requestFocus()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val row: View = view
        /**
         * Uses the sourceName child when the layout has one, otherwise the row itself must be the
         * TextView.
         */
        val text: TextView = view.findViewById<TextView>(R.id.sourceName) ?: (view as TextView)
        val play: ImageView? = view.findViewById(R.id.sourcePlay)
    }
}
