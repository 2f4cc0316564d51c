/*
 * NestedScrollView that scrolls itself first while headerView is still partly on screen, consuming
 * upward nested scrolls from children until the header has scrolled fully away.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView

class MyNestedScrollView : NestedScrollView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @set:JvmName("headerViewValue")
    var headerView: View? = null

    fun setHeaderView(headerView: View?) {
        this.headerView = headerView
    }

    private fun canScrollUpVertically(): Boolean {
        val scrollBounds = Rect()
        // The hit rect is only a scratch value; getLocalVisibleRect overwrites it and returns
        // whether any part of headerView is visible.
        getHitRect(scrollBounds)
        return if (headerView != null) {
            headerView!!.getLocalVisibleRect(scrollBounds)
        } else false
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(target, dx, dy, consumed, type)

        if (dy > 0) { // scrolling up.
            if (canScrollUpVertically()) {
                scrollBy(0, dy)
                // Marking all of dy consumed stops the child from scrolling at the same time.
                consumed[1] = dy
                return
            }
        }
    }
}
