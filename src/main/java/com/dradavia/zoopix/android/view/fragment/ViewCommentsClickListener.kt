/*
 * Click listener for the "view more comments" link: it records a go-to-comments analytics event,
 * then opens the post's comments screen through the host activity.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

class ViewCommentsClickListener(
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : View.OnClickListener {
    override fun onClick(view: View?) {
        AnalyticsUtils.trackCustomEventGoToComments("view more comments link")
        NavigatorUtils.navigateToComments(observer.fragment.activity as? AppCompatActivity, post)
    }
}
