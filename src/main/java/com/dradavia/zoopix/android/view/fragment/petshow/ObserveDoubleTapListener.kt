/*
 * A Zoomy double-tap listener whose callback takes no action on a double tap.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.ablanco.zoomy.DoubleTapListener

private object ObserveDoubleTapListener : DoubleTapListener {
    override fun onDoubleTap(view: View) {

    }
}
