package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Award

// Rows count as the same award when their ids match.
class AwardDiffCallback : DiffUtil.ItemCallback<Award>() {
    override fun areItemsTheSame(oldItem: Award, newItem: Award): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Award, newItem: Award): Boolean {
        return oldItem == newItem
    }

}
