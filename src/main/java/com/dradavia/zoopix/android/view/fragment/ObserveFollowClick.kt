/*
 * Click handler for following the poster: it marks the post FOLLOW_PENDING and updates the
 * fragment at once, then FollowUtil.follow reports back through a success callback, which stores
 * the returned status, or a failure callback, which clears it.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FollowUtil

internal class ObserveFollowClick(private val context: Context,
                                  private val currentPetId: Int?,
                                  private val parent: PostDetailFragmentObserver<*>,
                                  private val post: Post) : (View) -> Unit {
    override fun invoke(p1: View) {
        // The status is set before the request so the screen shows pending without waiting for the
        // response.
        post.followingStatus = "FOLLOW_PENDING"
        parent.fragment.setFollowPending()
        FollowUtil.follow(context,
                          currentPetId,
                          post.posterPetId,
                          {
                              AnalyticsUtils.trackCustomEventToDoFollowFromPost(parent.fragment.contentName)
                              // The stored status is the value the success callback receives, not
                              // a fixed string.
                              post.followingStatus = it
                              parent.fragment.setFollowAccepted()
                          },
                          {
                              post.followingStatus = null
                              parent.fragment.setNotFollowing()
                              parent.fragment.errorListener.invoke(it)
                          })
    }
}
