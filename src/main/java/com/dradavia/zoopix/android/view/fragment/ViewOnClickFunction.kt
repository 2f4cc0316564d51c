/*
 * Wraps a function taking the clicked view as a module-internal click listener, ignoring whatever
 * it returns.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View

internal class ViewOnClickFunction(
    private val function: (View?) -> Any
) : View.OnClickListener {
    override fun onClick(view: View?) {
        function(view)
    }
}
