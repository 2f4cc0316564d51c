/*
 * Wraps a plain function so it can be set as a view click listener.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

class ViewClickListenerAdapter(private val function: (View) -> Unit): View.OnClickListener {
    override fun onClick(view: View) {
        function.invoke(view)
    }
}
