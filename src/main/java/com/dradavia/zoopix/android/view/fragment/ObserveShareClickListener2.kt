/*
 * Shares the stored post through the fragment on click, with the post share source passed for
 * analytics.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils

internal class ObserveShareClickListener2(
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : View.OnClickListener {
    /**
     * The view argument is unused; the click always shares the post given at construction.
     */
    override fun onClick(v: View?) = observer.fragment.onSharePost(post, AnalyticsUtils.ShareSource.SourcePost)
}
