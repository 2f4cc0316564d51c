/*
 * Click listener for mass notification rows that chooses a destination from the notification. A
 * positive petShowId leads to the pet show screens, and any other value leads to the emitting
 * pet's profile. For pet shows it reads the stored pet show status: it opens the feed when the
 * current show is open, and best in show otherwise, including when no status or current show is
 * stored.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

internal class MassClick(private val emitterPet: Pet,
                                             private val holder: NotificationsListAdapter.MassNotificationViewHolder,
                                             private val showHeader: Boolean,
                                             private val headerText: String,
                                             private val notification: ZoopixNotification): View.OnClickListener {
    override fun onClick(p0: View?) {
        // A petShowId of zero or below, for example 0, is treated as having no pet show.
        if (notification.petShowId > 0) {
            // An open pet show goes to its feed, anything else to best in show
            val petShowStatus = UserUtils.getPetShowStatus(holder.itemView.context)
            val currentPetShow = petShowStatus?.current
            if (currentPetShow != null) {
                if (currentPetShow.isOpen) {
                    // These pet show branches cast with as, so they require the row's context to
                    // be an AppCompatActivity; the profile branch uses as? instead.
                    NavigatorUtils.navigateToPetShowFeed(holder.itemView.context as AppCompatActivity, true)
                } else {
                    NavigatorUtils.navigateToBestInShow(holder.itemView.context as AppCompatActivity, true)
                }
            } else {
                NavigatorUtils.navigateToBestInShow(holder.itemView.context as AppCompatActivity, true)
            }

        } else {
            NavigatorUtils.navigateToProfile(holder.itemView.context as? AppCompatActivity, emitterPet)
        }
    }
}
