/*
 * Clickable span for a generic notification's title, drawn in bold black with no underline; a tap
 * opens the emitting pet's profile. It is built with the spannable text, the header values and the
 * notification alongside the pet, but onClick reads only the pet and the holder's context.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils

class GenericBindTitleClick(private val emitterPet: Pet,
                              private val spannableString: SpannableString,
                              private val stringBuilder: CharSequence,
                              private val holder: NotificationsListAdapter.GenericNotificationViewHolder,
                              private val showHeader: Boolean,
                              private val headerText: String,
                              private val notification: ZoopixNotification) : ClickableSpan() {

    override fun onClick(view: View) {
        NavigatorUtils.navigateToProfile(holder.itemView.context as? AppCompatActivity, emitterPet)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        // Typeface.create builds a bold style from the paint's current typeface, so the font
        // family stays the same and only the weight changes; a null typeface gives the default
        // bold.
        ds.typeface = Typeface.create(ds.typeface, Typeface.BOLD)
        ds.isUnderlineText = false
    }
}
