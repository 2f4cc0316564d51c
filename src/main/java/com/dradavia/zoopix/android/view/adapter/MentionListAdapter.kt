/*
 * Shows a paged list of Pet items in item_pet rows, with PetDiffCallback deciding which items
 * changed. Every MentionViewHolder carries the mentionsListener given to the constructor.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetBasic
import com.dradavia.zoopix.android.view.adapter.diff.PetDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.MentionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.MentionViewHolder

class MentionListAdapter(private val mentionsListener: MentionsListener): PagedListAdapter<Pet, MentionViewHolder>(PetDiffCallback()) {

    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        // getItem may be null for a paged placeholder. The cast to PetBasic? lets null through,
        // while a non-null item must be a PetBasic.
        holder.bind(getItem(position) as PetBasic?, this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MentionViewHolder =
            MentionViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pet, parent, false), mentionsListener)

}
