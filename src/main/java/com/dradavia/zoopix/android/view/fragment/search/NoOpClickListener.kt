/*
 * A click listener whose onClick does nothing.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }
}
