/*
 * A LinearLayout that hands both touch handling and touch interception to an attached Container,
 * so that Container processes the touches this layout receives. With no container set, both
 * methods return false and the layout neither consumes nor intercepts events.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

import im.ene.toro.widget.Container

class NestedScrollLinearLayout : LinearLayout {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The setter is renamed on the JVM because Kotlin would otherwise generate
     * setContainer(Container), which would clash with the explicit setContainer function below.
     */
    @set:JvmName("containerValue")
    var container: Container? = null

    fun setContainer(container: Container?) {
        this.container = container
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return container?.onTouchEvent(event) ?: false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return container?.onInterceptTouchEvent(ev) ?: false
    }
}
