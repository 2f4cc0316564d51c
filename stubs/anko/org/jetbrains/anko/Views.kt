/*
 * Stand-in for Anko Commons (org.jetbrains.anko:anko-commons), which no registry serves:
 * the view properties backgroundColor, backgroundDrawable, textColor, imageBitmap, imageResource
 * and Int.withAlpha.
 */
package org.jetbrains.anko

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) { background = value }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var ImageView.imageBitmap: Bitmap?
    get() = (drawable as? BitmapDrawable)?.bitmap
    set(value) = setImageBitmap(value)

/** Write-only: a view does not keep the resource id it was given. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource cannot be read")
    set(value) = setImageResource(value)

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xFF)
    return (this and 0x00FFFFFF) or (alpha shl 24)
}
