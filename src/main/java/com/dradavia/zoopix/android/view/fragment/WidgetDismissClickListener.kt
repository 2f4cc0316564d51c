/*
 * Handles a dismiss tap with the same two steps as WidgetCloseClickListener: it runs the
 * fragment's onWidgetClosedListener, then marks bannerClosed.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.PetShowStatus

/**
 * Click listener that closes the pet show widget.
 */
internal class WidgetDismissClickListener (
    private val context: Context?,
    private val observer: PetShowStatusObserver,
    private val status: PetShowStatus
) : View.OnClickListener {

    override fun onClick(view: View?) {
        observer.fragment.onWidgetClosedListener()
        // This comes after the callback, which therefore still reads the earlier bannerClosed
        // value.
        observer.fragment.bannerClosed = true
    }

}
