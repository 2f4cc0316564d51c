/*
 * Clickable span for a follow request notification's message text. A tap opens the follow requests
 * screen when the request targets the currently selected pet; otherwise the notification goes to
 * the adapter's review callback. The span draws plain black text with no underline.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

class FollowRequestMessageSpan(private val holder: NotificationsListAdapter.FollowRequestViewHolder,
                               private val notification: ZoopixNotification
) : ClickableSpan() {

    override fun onClick(view: View) {
        val currentPet = UserUtils.getCurrentPet(holder.itemView.context)
        val notifiedPetId = notification.petId
        // If no current pet is stored, or the notification is for a different pet, the tap falls
        // through to the review callback.
        if (currentPet != null && notifiedPetId == currentPet.id) {
            // Notification was for current pet, navigate to follow requests
            NavigatorUtils.navigateToFollowRequests(holder.itemView.context as? AppCompatActivity)
        } else {
            // The callback is nullable, so when the adapter has none set the tap does nothing.
            holder.adapter.onReviewRequestListener?.invoke(notification)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }
}
