/*
 * Adapts a host-click callback to a view click listener and ignores the callback's result.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.View

internal class HostClickListener(private val onHostClicked: () -> Unit?) : View.OnClickListener {
    override fun onClick(view: View?) {
        onHostClicked.invoke()
    }
}
