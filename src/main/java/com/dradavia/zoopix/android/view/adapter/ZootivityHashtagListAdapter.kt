/*
 * Shows a list of SearchCategory2 items in a RecyclerView, each row inflated from
 * item_zootivity_hashtag and showing the item's name; tapping a row hands that item to the
 * onItemClick callback given to the constructor.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SearchCategory2

/**
 * Adapter for the zootivity hashtag list
 *
 */
class ZootivityHashtagListAdapter(
        var zootivities: List<SearchCategory2>,
        var onItemClick: (SearchCategory2) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only holders of this adapter's own type are bound; onCreateViewHolder creates no other
        // kind.
        if (holder is ZootivityHashTagViewHolder) {
            holder.bind(zootivities[position])
        }
    }

    override fun getItemCount(): Int {
        return zootivities.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_zootivity_hashtag, parent, false)
        return ZootivityHashTagViewHolder(v)
    }

    inner class ZootivityHashTagViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(zootivity: SearchCategory2?): Boolean {
            zootivity?.let {

                itemView.findViewById<TextView>(R.id.txt_zt_name).text = zootivity.name

                // The listener captures this row's item, so a recycled row gets a new listener on
                // each bind.
                itemView.setOnClickListener {
                    onItemClick.invoke(zootivity)
                }
            }
            return true

        }
    }

}
