/*
 * Handles a tap on a post's first comment: the first tap expands the ExpandableTextView in place,
 * and a tap on text that is already expanded opens the post's comments screen.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.ExpandableTextView

class ExpandFirstCommentAction(
    private val firstComment: Comment,
    private val context: Context,
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : Function0<Unit> {
    override operator fun invoke() {
        // The is-check is false when no view with this id is found, so without that view the tap
        // does nothing.
        if (observer.fragment.requireView()
                .findViewById<ExpandableTextView>(R.id.txt_first_comment_text) is ExpandableTextView
        ) {
            if (observer.fragment.requireView()
                    .findViewById<ExpandableTextView>(R.id.txt_first_comment_text).isExpanded
            ) {
                // A host that is not an AppCompatActivity reaches the navigator as null because of
                // the safe cast.
                NavigatorUtils.navigateToComments(
                    observer.fragment.activity as? AppCompatActivity,
                    post
                )
            } else {
                observer.fragment.requireView()
                    .findViewById<ExpandableTextView>(R.id.txt_first_comment_text).onExpand()
            }
        }
    }
}
