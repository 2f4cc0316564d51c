/*
 * A Zoomy tap listener whose callback takes no action on a tap.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.ablanco.zoomy.TapListener

private object ObserveTapListener : TapListener {
    override fun onTap(view: View) {
    }
}
