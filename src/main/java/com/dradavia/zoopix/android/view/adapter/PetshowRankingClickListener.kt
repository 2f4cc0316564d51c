/*
 * Handles taps on pet show ranking rows, choosing the target at tap time from the stored pet show
 * status. If a current show exists and is open, the pet show feed opens. If it is closed, or no
 * status or current show is stored, Best in Show opens. Unlike PetshowClick, the notification's
 * type plays no part, and the row's context is cast to AppCompatActivity without a check.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

internal class RankingClick(private val viewHolder: NotificationsListAdapter.PetshowRankingViewHolder,
                                           private val showHeader: Boolean,
                                           private val headerText: String,
                                           private val notification: ZoopixNotification) :
        View.OnClickListener {

    override fun onClick(view: View) {

        val petShowStatus = UserUtils.getPetShowStatus(viewHolder.itemView.context)
        if (petShowStatus != null && petShowStatus.current != null) {
            if (petShowStatus.current!!.isOpen) {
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
