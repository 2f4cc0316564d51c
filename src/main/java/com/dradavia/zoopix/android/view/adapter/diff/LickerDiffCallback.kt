package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Licker

// Rows count as the same licker when their ids match.
class LickerDiffCallback : DiffUtil.ItemCallback<Licker>() {
    override fun areItemsTheSame(oldItem: Licker, newItem: Licker): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Licker, newItem: Licker): Boolean {
        return oldItem == newItem
    }

}
