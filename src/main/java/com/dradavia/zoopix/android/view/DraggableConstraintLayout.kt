/*
 * Lets a ConstraintLayout be dragged by touch when isDraggingEnabled is set, moving it with
 * zero-duration animations and keeping it inside the display width and a height scaled from
 * parentWidth and parentHeight. A touch starts as a possible tap and becomes a drag only after
 * moving past DRAG_THRESHOLD; on release either performClick runs or onDragListener gets the
 * view's position.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavia.zoopix.android.extension.getDisplayWidth
import kotlin.math.abs
import timber.log.Timber

/**
 * to move view freely using touch events
 */
class DraggableConstraintLayout : ConstraintLayout {

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Offset from the finger's raw screen position to the view's x and y at ACTION_DOWN, so the
     * grabbed point stays under the finger while moving.
     */
    private var dX = 0f
    private var dY = 0f

    private var isDragging = false

    @set:JvmName("setDraggingEnabledValue")
    var isDraggingEnabled = false

    @set:JvmName("setOnDragListenerValue")
    var onDragListener: ((x: Float, y: Float) -> Unit)? = null

    /*
        Callers set both as functions; the properties' JVM setters are renamed so these can take
        the plain names. The lambda overload is picked over View.setOnDragListener(OnDragListener).
     */
    fun setDraggingEnabled(enabled: Boolean) {
        isDraggingEnabled = enabled
    }

    fun setOnDragListener(listener: (x: Float, y: Float) -> Unit) {
        onDragListener = listener
    }

    /**
     * Set by callers; their ratio sets the vertical bound, so both need values before dragging
     * starts.
     */
    var parentWidth = 0
    var parentHeight = 0

    /**
     * Pixels the view must move on either axis before a gesture counts as a drag.
     */
    private val DRAG_THRESHOLD = 10

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isDraggingEnabled) return super.onTouchEvent(event)

        val displayWidth = context.getDisplayWidth().toFloat()
        // Example: a 1000x1500 parent on a 1080-wide display gives 1500 / 1000 * 1080 = 1620 as
        // the lowest allowed bottom edge.
        val scaledHeight = parentHeight.toFloat() / parentWidth * displayWidth

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                dX = x - event.rawX
                dY = y - event.rawY

                // Stops parents such as scroll containers from intercepting the rest of the
                // gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                var newY = event.rawY + dY
                var newX = event.rawX + dX

                if (Timber.treeCount() > 0) Timber.d("x: $x - newX: $newX ---- y: $y - newY: $newY")
                if (abs(x - newX) > DRAG_THRESHOLD || abs(y - newY) > DRAG_THRESHOLD || isDragging) {
                    isDragging = true
                } else {
                    // Moves inside the threshold are ignored, so the gesture can still end as a
                    // click.
                    return false
                }

                if (newY < 0) {
                    newY = 0f
                } else if (newY + height > scaledHeight) {
                    newY = scaledHeight - height
                }

                if (newX < 0) {
                    newX = 0f
                } else if (newX + width > displayWidth) {
                    newX = displayWidth - width
                }

                this.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start()
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging) performClick() else {
                    onDragListener?.invoke(x, y)
                }
            }
            else -> return false
        }
        return true
    }


    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
