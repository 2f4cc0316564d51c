/*
 * Forwards the tapped view and post to the fragment's options handler; a null view throws.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.model.Post

class OptionsMenuClickListener(
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        observer.fragment.onPostOptionsMenuClick(v!!, post) }
}
