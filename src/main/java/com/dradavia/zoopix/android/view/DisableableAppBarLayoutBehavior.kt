/*
 * Wraps the standard AppBarLayout behavior with one flag: each of its three entry points for
 * nested scrolls and touches returns false while the flag is off, and otherwise defers to the
 * parent.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * An app bar behavior that can be switched off: while disabled, neither scrolling the content
 * nor dragging the bar moves the app bar.
 */
class DisableableAppBarLayoutBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
    AppBarLayout.Behavior(context, attrs) {

    /**
     * Starts true, so the behavior acts like the plain one until setEnabled(false) is called.
     */
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onStartNestedScroll(
        parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int
    ): Boolean {
        // Returning false declines the nested scroll, so the content's scroll events for that
        // gesture are not passed to this behavior.
        return enabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean {
        // Because && short-circuits, the parent is never called while disabled and sees none of
        // the touch events.
        return enabled && super.onInterceptTouchEvent(parent, child, ev)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean {
        return enabled && super.onTouchEvent(parent, child, ev)
    }
}
