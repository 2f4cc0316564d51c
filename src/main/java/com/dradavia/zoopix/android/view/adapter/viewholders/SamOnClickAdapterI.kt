/*
 * Public counterpart of SamOnClickAdapter, wrapping a View function as a click listener.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View

class SamOnClickAdapterI(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        function(v!!)
    }
}
