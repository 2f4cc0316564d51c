/*
 * ViewPager whose touch handling can be switched off with setPagingEnabled.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import timber.log.Timber

/**
 * ViewPager that can disable paging and swallows IllegalArgumentException thrown while handling touches.
 */
class MyViewPager: ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Starts true, so the pager pages normally until setPagingEnabled(false) is called.
     */
    private var pagingEnabled = true

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        try {
            // With paging disabled the super call is skipped and false is returned, so swipes
            // neither change pages nor are taken from children.
            return pagingEnabled && super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // The exception is swallowed and logged only when a Timber tree is planted; the touch
            // then counts as unhandled.
            if (Timber.treeCount() > 0) Timber.d("Catch IllegalArgumentException in onTouchEvent of $this")
        }

        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            return pagingEnabled && super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            if (Timber.treeCount() > 0) Timber.d("Catch IllegalArgumentException in onInterceptTouchEvent of $this")
        }

        return false
    }

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }
}
