package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.ablanco.zoomy.TapListener

/**
 * Tap listener for the zoomy library that ignores single taps on the image view.
 */
object NoOpTapListener : TapListener {
    /**
     * Empty on purpose; a null view is accepted and ignored.
     */
    override fun onTap(v: View?) { /* NO-OP */ }
}
