/*
 * Pages Pet items into rows inflated from the item_pet layout and hands each row to a
 * PetTagViewHolder that shares one PetTagListener. PetDiffCallback compares items as new pages
 * arrive.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.view.adapter.diff.PetDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.PetTagListener
import com.dradavia.zoopix.android.view.adapter.viewholders.PetTagViewHolder

class PetTagListAdapter(
        private val petTagListener: PetTagListener
) : PagedListAdapter<Pet, PetTagViewHolder>(
        PetDiffCallback()
) {

    override fun onBindViewHolder(holder: PetTagViewHolder, position: Int) {
        // With placeholders enabled, getItem returns null for a position whose page is not loaded
        // yet, and bind receives that null as is.
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PetTagViewHolder {
        return PetTagViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pet, parent, false), petTagListener)
    }
}
