/*
 * Click listener for a follow notification row that opens the profile of the pet that emitted the
 * notification, taking the host activity from the row's view context.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class FollowClick(private val emitterPet: Pet,
                                                  private val holder: NotificationsListAdapter.FollowViewHolder,
                                                  private val notification: ZoopixNotification): View.OnClickListener {
    override fun onClick(p0: View?) {
        // If the context is not an AppCompatActivity, as? passes null to navigateToProfile instead
        // of throwing.
        NavigatorUtils.navigateToProfile(holder.itemView.context as? AppCompatActivity, emitterPet)
    }

}
