/*
 * Fades the feed toolbar in and the pet show widget out as the app bar collapses, driven by
 * AppBarLayout offset callbacks. Views are looked up through the observer's fragment on every
 * call, so that fragment must have a view while the listener is attached, or requireView throws.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetShowStatus
import timber.log.Timber

/**
 * Listener for scroll in app bar; fades the toolbar and the pet show widget.
 */
internal class AppBarOffsetListener <T : AppBarLayout> (
    private val context: Context?,
    private val observer: PetShowStatusObserver,
    private val status: PetShowStatus
) : AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> {

    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        // Skips layouts with no scroll range, which also keeps the divisions below from dividing
        // by zero.
        if (appBarLayout.totalScrollRange > 0) {
            // Offset runs from 0 when expanded to -totalScrollRange when collapsed, and integer
            // division truncates to whole percent: range 200 and offset -50 give 15000 / 200 = 75,
            // then 0.75f visible.
            val progress1 = (appBarLayout.totalScrollRange + offset) * 100 / appBarLayout.totalScrollRange / 100f
            val progress2 = (appBarLayout.totalScrollRange + offset) * 100 / appBarLayout.totalScrollRange / 100f
            val progress = 1 - progress1
            var widgetAlpha = progress2

            var alpha = 0f
            val newAlpha = progress
            // The toolbar stays fully transparent until it is at least 20% collapsed; in the 0.75
            // example progress is 0.25, so alpha is 0.25.
            if (newAlpha < 0.2) {
                alpha = 0f
            } else {
                alpha = newAlpha
            }

            // Below 20% visible the widget is hidden and its alpha forced to 0 instead of staying
            // faintly drawn.
            if (widgetAlpha < 0.2) {
                observer.fragment.requireView().findViewById<View>(R.id.petshow_widget)?.invisible()
                widgetAlpha = 0f
            } else {
                observer.fragment.requireView().findViewById<View>(R.id.petshow_widget)?.visible()
            }

            observer.fragment.requireView().findViewById<Toolbar>(R.id.feed_toolbar)?.alpha = alpha
            observer.fragment.requireView().findViewById<View>(R.id.petshow_widget)?.alpha = widgetAlpha

            // The log string, with its extra view lookups, is built only when a Timber tree is
            // planted.
            if (Timber.treeCount() > 0) {
                Timber.d("---- appbar offset: $offset | petshow_widget_collapsed.alpha: ${observer.fragment.requireView().findViewById<View>(
                    R.id.petshow_widget_collapsed)?.alpha} | petshow_widget.alpha: ${observer.fragment.requireView().findViewById<View>(
                    R.id.petshow_widget)?.alpha}")
            }
        }
    }

}
