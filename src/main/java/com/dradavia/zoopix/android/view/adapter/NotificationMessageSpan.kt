/*
 * Clickable span for a post notification's message text. A tap opens the detail screen for the
 * notification's post, with the same arguments as NotificationButtonClick, and the text is drawn
 * black with no underline.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils

class NotificationMessageSpan(
        private val holder: NotificationsListAdapter.NotificationViewHolder,
        private val notification: ZoopixNotification) : ClickableSpan() {

    override fun onClick(view: View) {
        val post = notification.post
        // When the notification has no post, a tap does nothing.
        if (post != null) {
            NavigatorUtils.navigateToPostDetail(holder.itemView.context as? AppCompatActivity, post, false, true)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }
}
