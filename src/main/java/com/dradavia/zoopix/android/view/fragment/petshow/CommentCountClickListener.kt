/*
 * Click handler that opens the comments screen for its post, taking the activity from the
 * observer's fragment.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

class CommentCountClickListener(
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity is null here if detached or not an AppCompatActivity.
        NavigatorUtils.navigateToComments(observer.fragment.activity as? AppCompatActivity, post, true)
    }
}
