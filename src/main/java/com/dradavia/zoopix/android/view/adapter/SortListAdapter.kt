/*
 * Shows SortOrder choices with the current one drawn bold and checked. Tapping a row moves the
 * selected flag on the SortOrder objects to that item, records it in selected and reports it
 * through onItemClick.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SortOrder
import kotlinx.android.synthetic.main.item_sort_order.view.*

class SortListAdapter(
    var sortItems: List<SortOrder>,
    var onItemClick: (SortOrder) -> Unit
) : RecyclerView.Adapter<SortListAdapter.SortItemViewHolder>() {

    // Last item seen as selected, set by bind or by a click; if several items carry the flag, the
    // last one bound wins.
    var selected: SortOrder? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SortItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sort_order, parent, false)
        return SortItemViewHolder(view)
    }

    override fun getItemCount(): Int = sortItems.size

    override fun onBindViewHolder(holder: SortItemViewHolder, position: Int) {
        holder.bind(sortItems[position])
    }

    override fun onViewRecycled(holder: SortItemViewHolder) {
        super.onViewRecycled(holder)
        // Resets the row to normal weight, keeping its current font family, before the row is
        // reused for another item.
        holder.itemView.txt_sort_name.setTypeface(holder.itemView.txt_sort_name.typeface, Typeface.NORMAL)
    }

    inner class SortItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(sortItem: SortOrder) {
            if (sortItem.selected) {
                selected = sortItem
                itemView.txt_sort_name.setTypeface(null, Typeface.BOLD)
                itemView.img_checkmark.visible()
            } else {
                itemView.txt_sort_name.setTypeface(null, Typeface.NORMAL)
                itemView.img_checkmark.gone()
            }
            itemView.txt_sort_name.text = sortItem.name
            // A click only changes flags and selected; the bold text and checkmark follow only
            // when rows are bound again.
            itemView.setOnClickListener {
                // Clears the previous choice first so it loses its flag before the tapped item
                // takes it.
                selected?.selected = false
                sortItem.selected = true
                selected = sortItem
                onItemClick(sortItem)
            }
        }
    }
}
