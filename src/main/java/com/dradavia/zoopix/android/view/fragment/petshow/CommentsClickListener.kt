/*
 * Click handler with the same action as the comment count listener: it opens the comments screen
 * for its post.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

class CommentsClickListener(
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes null as the activity when the fragment is detached.
        NavigatorUtils.navigateToComments(observer.fragment.activity as? AppCompatActivity, post, true)
    }
}
