/*
 * Supplies the confetti library with confetto pieces, each a solid-colored rectangle picked at
 * random from a fixed palette. The constructor renders eleven rectangles once, all the same size
 * and each from a color resource. After that, generateConfetto only picks one by index, so every
 * confetto reuses one of those prebuilt bitmaps instead of drawing a new one.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.ContextCompat

import com.github.jinatonic.confetti.ConfettoGenerator
import com.github.jinatonic.confetti.confetto.BitmapConfetto
import com.github.jinatonic.confetti.confetto.Confetto
import com.dradavia.zoopix.android.R

import java.util.ArrayList
import java.util.Random

class MyConfettoGenerator(context: Context) : ConfettoGenerator {

    private var allPossibleConfetti: ArrayList<Bitmap>
    /**
     * Reused for every rectangle: createRectangularBitmap sets its color before each draw, so
     * afterwards it holds only the last palette color.
     */
    private val PAINT = Paint()
    private var numConfetti = 0

    init {
        val width = context.resources.getDimensionPixelSize(R.dimen.confetti)
        // The height is 1.2 times the width, truncated to an int, so a width of 10 px gives a
        // height of 12 px.
        val height = (1.2 * width).toInt()

        allPossibleConfetti = arrayListOf(
            createRectangularBitmap(ContextCompat.getColor(context, R.color.carrot), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.emerald), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.peterRiver), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.blueGray), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.transparentGold), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.orange), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.darkGreen), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.wisteria), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.purple), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.alizarin), width, height),
            createRectangularBitmap(ContextCompat.getColor(context, R.color.turquoise), width, height)
        )
        // Caches the palette size as the exclusive bound for random.nextInt, so it must be set
        // after the list is built.
        numConfetti = allPossibleConfetti.size
    }


    override fun generateConfetto(random: Random): Confetto {
        // nextInt returns a value from 0 to numConfetti - 1, so with eleven bitmaps the index is 0
        // to 10 and always within the list.
        val index: Int = random.nextInt(numConfetti)
        return BitmapConfetto(allPossibleConfetti[index])
    }

    /**
     * Fills the whole bitmap by closing a path along its four edges, drawn with the Paint's
     * default fill style.
     */
    fun createRectangularBitmap(color: Int, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        PAINT.color = color
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(width.toFloat(), height.toFloat())
        path.lineTo(0f, height.toFloat())
        path.close()
        canvas.drawPath(path, PAINT)
        return bitmap
    }
}
