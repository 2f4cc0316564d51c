package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Pet

// Rows count as the same pet when their ids match.
class PetDiffCallback : DiffUtil.ItemCallback<Pet>() {
    override fun areItemsTheSame(oldItem: Pet, newItem: Pet): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Pet, newItem: Pet): Boolean {
        return oldItem == newItem
    }

}
