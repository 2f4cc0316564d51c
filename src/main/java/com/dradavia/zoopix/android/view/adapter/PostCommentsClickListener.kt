/*
 * Handles the right button on post comment rows. It opens the comments of the post bound with the
 * row, passing the notification's commentId, then records an analytics event tagged notifications.
 * The context is cast with as?, so a context that is not an AppCompatActivity passes null on to
 * NavigatorUtils.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class PostCommentsButtonClick(private val post: Post,
                                         private val viewHolder: NotificationsListAdapter.PostCommentsViewHolder,
                                         private val notification: ZoopixNotification) :
        View.OnClickListener {

    override fun onClick(view: View) {
        NavigatorUtils.navigateToComments(viewHolder.itemView.context as? AppCompatActivity, post, false, true, notification.commentId)
        AnalyticsUtils.trackCustomEventGoToComments("notifications")
    }
}
