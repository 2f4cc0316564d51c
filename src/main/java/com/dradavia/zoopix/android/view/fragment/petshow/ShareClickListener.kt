/*
 * Starts sharing the post through the fragment, tagging the share source as the pet show post
 * screen for analytics.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils

class ShareClickListener(
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        observer.fragment.onSharePost(post, AnalyticsUtils.ShareSource.SourcePetShowPost)
    }
}
