/*
 * Visibility helpers and a press-and-release scale animation, where the touch handler maps touch
 * actions onto the two animation functions.
 */
package com.dradavia.zoopix.android.extension

import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

// The same three in the file-facade form some callers use: visible(view), invisible(view), gone(view).
@JvmName("goneView")
fun gone(view: View) = view.gone()

@JvmName("visibleView")
fun visible(view: View) = view.visible()

@JvmName("invisibleView")
fun invisible(view: View) = view.invisible()

fun View.isVisible() = visibility == View.VISIBLE

/**
 * False uses GONE, so the view also gives up its layout space.
 */
fun View.setVisibility(visible: Boolean) {
    if (visible) visible() else gone()
}

/**
 * Use this when you want to apply animation on any view on onTouchListener
 * eg:Button.handleViewTouchFeedback(motionEvent)
 */
fun View.handleViewTouchFeedback(motionEvent: MotionEvent): Boolean {
    when (motionEvent.action) {
        MotionEvent.ACTION_DOWN -> touchDownAnimation()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchUpAnimation()
    }
    // Consumes every action, so when used as an onTouchListener the view's own touch handling does
    // not run.
    return true
}

fun View.touchDownAnimation() {
    // Shrinks to 88 percent over 300 ms, and the overshoot interpolator briefly passes that scale
    // before settling.
    animate()
            .scaleX(0.88f)
            .scaleY(0.88f)
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
}

fun View.touchUpAnimation() {
    // Returns both scales to 1 with the same timing, undoing touchDownAnimation.
    animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
}
