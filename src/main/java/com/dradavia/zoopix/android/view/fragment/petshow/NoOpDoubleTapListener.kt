package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.ablanco.zoomy.DoubleTapListener

/**
 * Double tap listener for the zoomy library that ignores double taps on the image view.
 */
object NoOpDoubleTapListener : DoubleTapListener {
    /**
     * Empty on purpose, like single taps; null views are ignored.
     */
    override fun onDoubleTap(v: View?) { /* NO-OP */ }
}
