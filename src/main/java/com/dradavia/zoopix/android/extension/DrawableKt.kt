/*
 * Renders a drawable into a new ARGB bitmap of its intrinsic size.
 */
package com.dradavia.zoopix.android.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

val Drawable.bitmap: Bitmap
    get() {
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Resets the drawable's bounds as a side effect.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
