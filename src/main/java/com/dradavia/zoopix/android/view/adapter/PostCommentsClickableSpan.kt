/*
 * Defines the clickable text span over the message part of post comment rows. It opens comments as
 * PostCommentsButtonClick does, but reads the post from the notification at tap time.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

/**
 * This is the span form of PostCommentsButtonClick, used for tappable text inside a notification
 * row.
 */
class PostCommentsMessageSpan(private val viewHolder: NotificationsListAdapter.PostCommentsViewHolder,
                                private val notification: ZoopixNotification) :
        ClickableSpan() {

    /**
     * With no post on the notification, a tap does nothing and no analytics event is recorded.
     */
    override fun onClick(view: View) {
        notification.post?.also { post ->
            NavigatorUtils.navigateToComments(viewHolder.itemView.context as? AppCompatActivity, post, false, true, notification.commentId)
            AnalyticsUtils.trackCustomEventGoToComments("notifications")
        }
    }

    /**
     * super applies the default link style first; the color and underline are then overridden, so
     * the message reads as black text without an underline.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }
}
