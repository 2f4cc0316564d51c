/*
 * Click listener on a follow request row that opens the follow requests screen without reading the
 * notification, using the row's context cast to an activity.
 */
package com.dradavia.zoopix.android.view.adapter

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import android.view.View

internal class FollowRequestAcceptClick(private val holder: NotificationsListAdapter.FollowRequestViewHolder, private val notification: ZoopixNotification) : View.OnClickListener {
    override fun onClick(view: View?) {
        NavigatorUtils.navigateToFollowRequests(holder.itemView.context as? AppCompatActivity)
    }
}
