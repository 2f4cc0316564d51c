/*
 * UI-thread end of the unfollow flow: a successful response only logs analytics, since the screen
 * already shows not following; any other result, including a null response from a request that
 * threw, puts back the saved status and redraws the follow control to match it.
 */
package com.dradavia.zoopix.android.view.fragment

import android.widget.LinearLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Response

internal class UnfollowUiLambda(private val response: Response<*>?,
                                private val parent: UnfollowAsyncLambda,
                                private val asyncContext: AnkoAsyncContext<PostDetailFragment>) : (PostDetailFragment) -> Unit {

    override fun invoke(it: PostDetailFragment) {
        if (response?.isSuccessful == true) {
            AnalyticsUtils.trackCustomEventToDoUnfollowFromPost(parent.parent.parent.parent.fragment.contentName)
        } else {
            parent.parent.parent.post.followingStatus =  parent.previousFollowingStatus
            // For example, a saved FOLLOW_ACCEPTED hides the action_button layout, while null or
            // any other unlisted status shows not following.
            when (parent.previousFollowingStatus) {
                "FOLLOW_ACCEPTED" -> parent.parent.parent.parent.fragment.requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                "FOLLOW_PENDING" -> parent.parent.parent.parent.fragment.setFollowPending()
                else -> parent.parent.parent.parent.fragment.setNotFollowing()
            }
        }
    }
}
