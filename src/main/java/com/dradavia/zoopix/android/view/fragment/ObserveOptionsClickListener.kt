/*
 * Forwards a click on a post's options control to the fragment, which handles the menu for that
 * post.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import com.dradavia.zoopix.android.model.Post

internal class ObserveOptionsClickListener(
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // v!! requires a real view; a null one throws a NullPointerException.
        observer.fragment.onPostOptionsMenuClick(v!!, post)
    }
}
