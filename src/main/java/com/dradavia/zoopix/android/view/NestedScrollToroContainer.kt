/*
 * A Container whose height is capped at the display height on every measure pass. It reads the
 * window's display metrics and measures with an AT_MOST spec of that height. The context must be
 * an Activity, or the cast throws ClassCastException.
 */
package com.dradavia.zoopix.android.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import im.ene.toro.widget.Container

class NestedScrollToroContainer : Container {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val display = DisplayMetrics()
        (context as Activity)
                .windowManager
                .defaultDisplay
                .getMetrics(display)
        // The incoming height spec is discarded. For example, on a display 1920 pixels tall, the
        // content may be at most 1920 pixels high, even inside a parent that allows unlimited
        // height.
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.AT_MOST))
    }
}
