/*
 * Crops a bitmap to a circle and draws two rings around it on a larger transparent canvas.
 * Example: a 100x80 bitmap with borderSize 10 gives a 120x100 result centred at (60, 50), a
 * 40-pixel photo circle, and rings of radius 42.5 and 47.5, each 5 wide.
 */
package com.dradavia.zoopix.android.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

fun Bitmap.createBitmapWithBorder(borderSize: Float, borderColor: Int = Color.WHITE): Bitmap {
    val diameter = (borderSize * 2).toInt()
    // The radius comes from the shorter side, so a non-square source loses its corners and longer
    // edges.
    val radio = Math.min(this.width / 2, this.height / 2)

    val bmpWithBorder = Bitmap.createBitmap(this.width + diameter, this.height + diameter, Bitmap.Config.ARGB_8888)
    val cx = this.width / 2 + borderSize
    val cy = this.height / 2 + borderSize
    val paint = Paint()
    val canvas = Canvas(bmpWithBorder)
    canvas.drawARGB(0, 0, 0, 0)
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    canvas.drawCircle(cx, cy, radio.toFloat(), paint)
    // SRC_IN keeps bitmap pixels only where the filled circle was just drawn, which gives the
    // round crop.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, borderSize, borderSize, paint)
    paint.xfermode = null

    paint.style = Paint.Style.STROKE
    paint.color = Color.WHITE
    paint.strokeWidth = borderSize / 2
    // The inner ring is always white, whatever borderColor is.
    canvas.drawCircle(cx, cy, (radio + 2.5f), paint)
    paint.xfermode = null

    paint.style = Paint.Style.STROKE
    paint.color = borderColor
    paint.strokeWidth = borderSize / 2
    // Only this outer ring takes borderColor.
    canvas.drawCircle(cx, cy, (radio + 7.5f), paint)

    return bmpWithBorder
}
