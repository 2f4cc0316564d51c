/*
 * Clickable text span that opens the fragment's confirm-delete-chat dialog when tapped and draws
 * its text in the app's primary color.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.dradavia.zoopix.android.R
import kotlin.jvm.internal.Ref

class ConfirmDeleteChatSpan(
        private val context: Context,
        private val text: Ref.ObjectRef<*>,
        private val textView: Ref.ObjectRef<*>,
        private val fragment: GroupChatFragment,
        private val myPetDoesNotExist: Boolean,
        private val otherPetDoesNotExist: Boolean,
        private val zooChatFeatureDisabled: Boolean,
        private val isBlockedByMe: Boolean
): ClickableSpan() {
    override fun onClick(widget: View) {

        fragment.showConfirmDeleteChatDialog()

    }
    override fun updateDrawState(ds: TextPaint) {
        // The base call applies the default link styling, such as the underline, before the color
        // is replaced, so only the color differs from a normal link.
        super.updateDrawState(ds)
        ds?.color = ContextCompat.getColor(context, R.color.primary)
    }
}
