package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.model.Post

/**
 * Listener that gets attached on the `options` button for a [Post].
 */
class PostOptionsClickListener(private val post: Post,
                               private val observer: PostDetailObserver) : View.OnClickListener {
    override fun onClick(v: View) {
        // Forwards the clicked view together with the post this listener was built for.
        observer.fragment.onPostOptionsMenuClick(v, post)
    }
}
