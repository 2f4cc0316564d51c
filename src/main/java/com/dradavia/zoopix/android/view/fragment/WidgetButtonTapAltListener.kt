package com.dradavia.zoopix.android.view.fragment

import android.view.View

/**
 * Click listener that forwards a widget button tap to the given callback.
 */
internal class WidgetButtonTapAltListener (
    private val onWidgetButtonTappedListener: () -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only forwards the tap. The clicked view is ignored.
        onWidgetButtonTappedListener.invoke()
    }

}
