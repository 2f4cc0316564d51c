/*
 * Handles taps on pet show started and ended rows by opening a pet show screen, chosen at tap
 * time. It reads the stored pet show status from UserUtils. The feed opens only for a started
 * notification while the current show is open. An ended notification, a closed show, or no status
 * at all opens Best in Show. The row's context must be an AppCompatActivity, since each branch
 * casts it without a check.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

internal class PetshowClick(private val viewHolder: NotificationsListAdapter.PetshowViewHolder,
                                    private val showHeader: Boolean,
                                    private val headerText: String,
                                    private val notification: ZoopixNotification) :
        View.OnClickListener {

    override fun onClick(view: View) {
        val petShowStatus = UserUtils.getPetShowStatus(viewHolder.itemView.context)

        if (petShowStatus != null && petShowStatus.current != null) {
            val isPetShowOpen = petShowStatus.current!!.isOpen
            // Only a "started" notification for a show that is still open leads to the feed
            if (notification.type == NOTIFICATION_TYPE_PETSHOW_STARTED && isPetShowOpen) {
                NavigatorUtils.navigateToPetShowFeed(viewHolder.itemView.context as AppCompatActivity, true)
                return
            } else {
                NavigatorUtils.navigateToBestInShow(viewHolder.itemView.context as AppCompatActivity, true)
                return
            }
        }

        NavigatorUtils.navigateToBestInShow(viewHolder.itemView.context as AppCompatActivity, true)
    }
}
