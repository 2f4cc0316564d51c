/*
 * Stands in for AVLoadingIndicatorView (com.wang.avi): a loading indicator, here three dots that
 * pulse in turn while the view shows. show() makes it visible, hide() takes it away (GONE).
 */
package com.wang.avi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

open class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun show() {
        visibility = VISIBLE
        invalidate()
    }

    fun hide() {
        visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (DEFAULT_SIZE_DP * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = width / 6f
        val radius = minOf(step, height / 2f) * 0.8f
        // One full pulse cycle takes PERIOD_MS; each dot runs a third of a cycle behind the last.
        val phase = (SystemClock.uptimeMillis() % PERIOD_MS) / PERIOD_MS.toFloat()
        for (i in 0 until 3) {
            val t = (phase + i / 3f) % 1f
            val scale = 0.5f + 0.5f * Math.abs(1f - 2f * t)
            canvas.drawCircle(step * (2 * i + 1), height / 2f, radius * scale, paint)
        }
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    private companion object {
        const val DEFAULT_SIZE_DP = 48
        const val PERIOD_MS = 750L
    }
}
