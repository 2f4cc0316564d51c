/*
 * Wraps a Kotlin lambda as a View.OnClickListener and passes the clicked view straight to it.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View

class FunctionClickListener(val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        function(v)
    }
}
