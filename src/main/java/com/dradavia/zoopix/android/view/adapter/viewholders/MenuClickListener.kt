/*
 * Forwards a click to the optional post options listener, passing the clicked view together with
 * the post this listener was built for.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener

internal class PostOptionsClickListener(
    private val menuListener: PostOptionsListener?,
    private val post: Post
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null listener makes the click do nothing; the view is asserted non-null before being
        // passed on.
        menuListener?.onPostOptionsMenuClick(v!!, post)
    }
}
