package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.ChatFriend

// Rows count as the same friend when their ids match.
class ChatFriendDiffCallback : DiffUtil.ItemCallback<ChatFriend>() {
    override fun areItemsTheSame(oldItem: ChatFriend, newItem: ChatFriend): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ChatFriend, newItem: ChatFriend): Boolean {
        return oldItem == newItem
    }

}
