/*
 * Replaces each regex match in the string with one image span scaled to the text height, and
 * leaves the string unchanged when context or textView is null.
 */
package com.dradavia.zoopix.android.extension

import android.content.Context
import android.graphics.Bitmap
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.dradavia.zoopix.android.util.ImageUtils
import java.util.regex.Pattern

fun SpannableString.setImageSpan(context: Context?, textView: TextView?, patternToReplace: String, @DrawableRes imageDrawableId: Int) {
    if (context != null && textView != null) {
        val mather = Pattern.compile(patternToReplace).matcher(this)

        var bm: Bitmap? = null
        // Ascent is negative, hence the minus sign; an ascent of -20 gives a 25-pixel square
        // image.
        var size: Int = -(textView.paint.ascent() * 1.25).toInt()
        while (mather.find()) {
            // The bitmap is built only on the first match and then shared by every span, so
            // nothing is decoded when the pattern never matches.
            if (bm == null) {
                val original = ImageUtils.getBitmap(context, imageDrawableId)
                bm = Bitmap.createScaledBitmap(original, size, size, true)
                original.recycle()
            }
            bm?.let {
                this.setSpan(ImageSpan(context, it, DynamicDrawableSpan.ALIGN_BOTTOM),
                        mather.start(), mather.end(), 0)
            }
        }
    }
}
