/*
 * Click listener on a follow request row that passes its notification to the adapter's review
 * callback, and does nothing when no callback is set.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import com.dradavia.zoopix.android.model.ZoopixNotification

internal class FollowRequestDeclineClick(private val holder: NotificationsListAdapter.FollowRequestViewHolder, private val notification: ZoopixNotification): View.OnClickListener {
    override fun onClick(p0: View?) {
        holder.adapter.onReviewRequestListener?.invoke(notification)
    }

}
