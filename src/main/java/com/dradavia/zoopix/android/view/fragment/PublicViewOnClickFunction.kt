/*
 * Adapts any function of the clicked view into a View.OnClickListener, discarding its result.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View

class PublicViewOnClickFunction (
        private val function: (View?) -> Any
) : View.OnClickListener {
    override fun onClick(view: View?) {
        function(view)
    }
}
