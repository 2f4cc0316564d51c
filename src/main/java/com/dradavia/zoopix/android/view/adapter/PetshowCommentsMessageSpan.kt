/*
 * Clickable span for a pet show comment notification's message text. A tap opens the comments for
 * the notification's post at its petShowCommentId and records a go-to-comments event; the text is
 * drawn black with no underline.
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

class PetshowPostCommentsMessageSpan(
        private val holder: NotificationsListAdapter.PetshowPostCommentsViewHolder,
        private val notification: ZoopixNotification) : ClickableSpan() {

    override fun onClick(view: View) {
        val post = notification.post
        // When the notification has no post, neither the navigation nor the analytics event
        // happens, so the tap has no effect.
        if (post != null) {
            // Same call as PetshowPostCommentsButtonClick, but the post comes from the notification.
            NavigatorUtils.navigateToComments(holder.itemView.context as? AppCompatActivity, post, true, true, notification.petShowCommentId)
            AnalyticsUtils.trackCustomEventGoToComments("notifications")
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }
}
