/*
 * Turns touches on a view into single-tap and double-tap callbacks by passing every MotionEvent to
 * a gesture detector. The inner listener claims each down event so the detector keeps receiving
 * the rest of the gesture. A single tap is reported only once the double-tap timeout has passed,
 * so a double tap never also fires the single-tap callback.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

class OnDoubleTapListener(c: Context,
                          var onDoubleTapCallBack: () -> Unit,
                          var onSingleTapCallBack: () -> Unit
) : View.OnTouchListener {

    private val gestureDetector = GestureDetectorCompat(c, GestureListener())

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Returns the detector's result, which is true for down events because onDown claims them.
        return gestureDetector.onTouchEvent(motionEvent)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            this@OnDoubleTapListener.onDoubleTap(e)
            // The base implementation returns false, so the double tap itself is not reported as
            // consumed.
            return super.onDoubleTap(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap(e)
            return super.onSingleTapConfirmed(e)
        }
    }

    /**
     * The MotionEvent is ignored, and the callback is a var, so it can be replaced after the
     * listener is attached.
     */
    fun onDoubleTap(e: MotionEvent) {
        onDoubleTapCallBack.invoke()
    }

    fun onSingleTap(e: MotionEvent) {
        onSingleTapCallBack.invoke()
    }
}
