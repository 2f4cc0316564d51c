/*
 * Double-tap listener for the zoomy library whose handler does nothing on a double tap.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import com.ablanco.zoomy.DoubleTapListener

@Suppress("EmptyMethod")
object DoubleTapNoOpListener : DoubleTapListener {
    override fun onDoubleTap(view: View?) {
    }
}
