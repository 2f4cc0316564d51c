package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.Contact

// A contact has no id: it is the same when its Facebook id and email match.
class ContactDiffCallback : DiffUtil.ItemCallback<Contact>() {
    override fun areItemsTheSame(oldItem: Contact, newItem: Contact): Boolean {
        return oldItem.facebookId == newItem.facebookId && oldItem.email == newItem.email
    }

    override fun areContentsTheSame(oldItem: Contact, newItem: Contact): Boolean {
        return oldItem == newItem
    }

}
