/*
 * Bridges a double tap from the zoom library to the app's double tap callback, dropping the view
 * argument.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import com.ablanco.zoomy.DoubleTapListener
import com.dradavia.zoopix.android.util.OnDoubleTapListener

internal class ZoomDoubleTapListener(
    private val doubleTapListener: OnDoubleTapListener
) : DoubleTapListener {
    override fun onDoubleTap(view: View?) = doubleTapListener.onDoubleTapCallBack()
}
