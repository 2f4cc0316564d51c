/*
 * Adapts a Kotlin function taking a View into a View.OnClickListener.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View

internal class SamOnClickAdapter(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The view is asserted non-null before the function gets it.
        function.invoke(v!!)
    }
}
