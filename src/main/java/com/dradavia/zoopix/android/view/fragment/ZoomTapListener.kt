/*
 * Bridges a single tap from the zoom library to the single tap callback of the app's double tap
 * listener.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import com.ablanco.zoomy.TapListener
import com.dradavia.zoopix.android.util.OnDoubleTapListener

internal class ZoomTapListener(
    private val doubleTapListener: OnDoubleTapListener
) : TapListener {
    override fun onTap(view: View?) = doubleTapListener.onSingleTapCallBack()
}
