package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Follower

// Rows count as the same pet when their ids match.
class FollowerDiffCallback : DiffUtil.ItemCallback<Follower>() {
    override fun areItemsTheSame(oldItem: Follower, newItem: Follower): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Follower, newItem: Follower): Boolean {
        return oldItem == newItem
    }

}
