/*
 * Clickable span for a generic notification's message text. A tap opens the emitting pet's
 * profile, the same target as GenericBindTitleClick and GenericBindAvatarClick, with the row's
 * context cast to an activity.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.NavigatorUtils

class GenericMessageSpan(
        private val holder: NotificationsListAdapter.GenericNotificationViewHolder,
        private val emitterPet: Pet) : ClickableSpan() {

    override fun onClick(view: View) {
        NavigatorUtils.navigateToProfile(holder.itemView.context as? AppCompatActivity, emitterPet)
    }

    /**
     * Black with no underline like the other message spans, but not bolded as
     * GenericBindTitleClick is.
     */
    override fun updateDrawState(ds: TextPaint) {
        // Calling super first applies ClickableSpan's default link styling, which the next two
        // lines then override.
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }
}
