/*
 * A click listener that leaves taps on its view without any effect.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

internal object PrivateAccountSecondClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        // no action
    }
}
