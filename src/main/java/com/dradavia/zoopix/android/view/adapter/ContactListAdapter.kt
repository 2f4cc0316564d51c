/*
 * Paged RecyclerView adapter that shows contacts to invite, one ContactViewHolder per row, with
 * ContactDiffCallback deciding which rows changed when a new paged list arrives.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.view.adapter.diff.ContactDiffCallback
import com.dradavia.zoopix.android.view.adapter.viewholders.ContactViewHolder

class ContactListAdapter : PagedListAdapter<Contact, RecyclerView.ViewHolder>(ContactDiffCallback()) {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // In a paged list, getItem can return null for a placeholder row that has not loaded yet,
        // and that null is passed to bind as is.
        val item = getItem(position)
        if (holder is ContactViewHolder) holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_invite_contact, parent, false))
    }
}
