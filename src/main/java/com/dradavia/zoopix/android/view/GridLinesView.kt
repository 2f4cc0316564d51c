/*
 * Draws a 3x3 grid of light gray lines over its area that starts invisible, appears on any touch
 * and fades out again after hideGridDelay milliseconds. The delay comes from the hideGridDelay XML
 * attribute and defaults to HIDE_DELAY.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.dradavia.zoopix.android.R

class GridLinesView : View {
    internal var mPaint = Paint()

    /**
     * Milliseconds between a touch and the start of the fade-out.
     */
    var hideGridDelay = HIDE_DELAY
        set(value) {
            field = value

            invalidate()
            requestLayout()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.alpha = 0F
        mPaint.strokeWidth = 2F
        mPaint.color = ContextCompat.getColor(context, R.color.lightGray)

        context.theme.obtainStyledAttributes(
            attrs, R.styleable.GridLinesView, 0, 0).apply {
                try {
                    hideGridDelay = getInt(R.styleable.GridLinesView_hideGridDelay, HIDE_DELAY)
                } finally {
                    // Recycling in finally returns the typed array even when reading the attribute
                    // throws.
                    recycle()
                }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height

        // Two vertical and two horizontal lines split the view into a 3x3 grid. With integer
        // division, a width of 1000 gives cells of 333, so lines fall 333 and 666 past the left edge.
        val cellWidth = w / 3
        val cellHeight = h / 3

        for (i in 1..2) {
            canvas.drawLine(
                (cellWidth * i).toFloat(), 0F,
                (cellWidth * i).toFloat(), h.toFloat(), mPaint
            )
            canvas.drawLine(
                0F, (cellHeight * i).toFloat(), w.toFloat(),
                (cellHeight * i).toFloat(), mPaint
            )
        }
    }



    override fun onTouchEvent(event: MotionEvent?): Boolean {
        this.alpha = 1F

        // The fade takes the platform's medium animation time; each touch sets alpha back to 1 and
        // starts a new delayed fade, so the grid stays visible while touches keep coming.
        val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

        this.animate()
            .setDuration(duration)
            .setStartDelay(hideGridDelay.toLong())
            .alpha(0F).start()

        // Returning false leaves the touch unconsumed, so it can go on to views behind the grid.
        return false
    }

    companion object {
        const val HIDE_DELAY = 2000
    }
}
