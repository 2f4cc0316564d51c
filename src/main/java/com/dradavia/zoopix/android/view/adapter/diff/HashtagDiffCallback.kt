package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Hashtag

// Rows count as the same hashtag when their ids match.
class HashtagDiffCallback : DiffUtil.ItemCallback<Hashtag>() {
    override fun areItemsTheSame(oldItem: Hashtag, newItem: Hashtag): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Hashtag, newItem: Hashtag): Boolean {
        return oldItem == newItem
    }

}
