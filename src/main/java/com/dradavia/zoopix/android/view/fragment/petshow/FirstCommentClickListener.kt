/*
 * Two-tap behaviour for the first comment preview: the first tap expands the text, and a tap on
 * already expanded text opens the full comments screen.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.ExpandableTextView

class FirstCommentClickListener (
    private val comment: Comment,
    private val post: Post,
    private val observer: PostDetailObserver
): ()->Unit {
    override fun invoke() {
        // requireView throws if the fragment's view has been destroyed by the time this runs.
        val view = observer.fragment.requireView().findViewById<View>(R.id.txt_first_comment_text)
        // If the view is not an ExpandableTextView, the tap does nothing.
        if(view is ExpandableTextView) {
            val expandableView = view as ExpandableTextView
            val expandableTextView = expandableView
            if(expandableTextView.isExpanded) {
                NavigatorUtils.navigateToComments(observer.fragment.activity as? AppCompatActivity, post, true)
            } else {
                expandableTextView.onExpand()
            }
        }
    }
}
