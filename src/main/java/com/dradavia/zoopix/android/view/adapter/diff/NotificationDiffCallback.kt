/*
 * Lets DiffUtil match notification rows by id and rebind a row only when the two notifications
 * compare unequal.
 */
package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.ZoopixNotification

// Rows count as the same notification when their ids match.
class NotificationDiffCallback : DiffUtil.ItemCallback<ZoopixNotification>() {
    override fun areItemsTheSame(oldItem: ZoopixNotification, newItem: ZoopixNotification): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ZoopixNotification, newItem: ZoopixNotification): Boolean {
        // Uses ZoopixNotification's equals, so what counts as changed content depends on how that
        // class defines equality.
        return oldItem == newItem
    }

}
