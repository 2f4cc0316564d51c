/*
 * Opens the comments screen for one post when clicked, after logging the tap to analytics with a
 * fixed source label.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class ObserveCommentsClickListener(
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : View.OnClickListener {
    override fun onClick(view: View?) {
        AnalyticsUtils.trackCustomEventGoToComments("comments button")
        // The as? cast yields null when the fragment has no activity or a non-AppCompat one, and
        // that null is passed to the navigator unchanged.
        val activity = observer.fragment.activity as? AppCompatActivity
        NavigatorUtils.navigateToComments(activity, post)
    }
}
