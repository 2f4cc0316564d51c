/*
 * Click listener for a generic notification row that opens the emitting pet's profile. Only the
 * pet and the holder's context are used when it is clicked.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class GenericBindAvatarClick(private val emitterPet: Pet,
                                                       private val holder: NotificationsListAdapter.GenericNotificationViewHolder,
                                                       private val showHeader: Boolean,
                                                       private val headerText: String,
                                                       private val notification: ZoopixNotification): View.OnClickListener {
    override fun onClick(p0: View?) {
        // A context that is not an AppCompatActivity becomes null through as? rather than
        // throwing.
        NavigatorUtils.navigateToProfile(holder.itemView.context as? AppCompatActivity, emitterPet)
    }
}
