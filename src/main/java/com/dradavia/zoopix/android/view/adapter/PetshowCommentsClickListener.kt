/*
 * Click listener for a pet show post notification's comments button. It opens the comments screen
 * for the given post, passing the notification's petShowCommentId, then logs a go-to-comments
 * analytics event tagged "notifications".
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class PetshowPostCommentsButtonClick(private val post: Post,
                                            private val holder: NotificationsListAdapter.PetshowPostCommentsViewHolder,
                                            private val notification: ZoopixNotification): View.OnClickListener{
    override fun onClick(p0: View?) {
        NavigatorUtils.navigateToComments(holder.itemView.context as? AppCompatActivity, post, true,true, notification.petShowCommentId)
        // The analytics event is logged on every click, after the navigation call returns.
        AnalyticsUtils.trackCustomEventGoToComments("notifications")
    }

}
