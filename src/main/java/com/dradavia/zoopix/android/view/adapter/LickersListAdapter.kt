/*
 * Shows a paged list of Licker items in item_pet rows, on top of NetworkAwarePagedAdapter with a
 * retry callback and LickerDiffCallback. Each PetViewHolder row gets its item, this adapter and
 * errorListener.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.view.adapter.diff.LickerDiffCallback
import com.dradavia.zoopix.android.view.adapter.viewholders.PetViewHolder

class LickersListAdapter(
        var errorListener: (String?) -> Unit,
        retry: (() -> Unit)
): NetworkAwarePagedAdapter<Licker>(retry, LickerDiffCallback()) {

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PetViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pet, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The base binding runs first. Only PetViewHolder rows get an item bound here, so any
        // other holder type is left as the base bound it.
        if(holder is PetViewHolder)
            holder.bind(getItem(position), this, errorListener = errorListener)


    }

}
