/*
 * Follows the poster's pet when the follow control is tapped. Both the post and the fragment's
 * post are set to FOLLOW_PENDING first, and then FollowUtil is asked to follow. Its callbacks
 * either store the returned status or clear it and report the error.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FollowUtil

/**
 * Click handler for the follow TextView shown in a [Post] that's owned by a pet (not owner) the user isn't following.
 */
class FollowClickHandler(private val currentPetId: Int,
                         private val runContext: Context,
                         private val post: Post,
                         private val observer: PostDetailObserver): (View) -> Unit {
    override fun invoke(v: View) {
        // With no fragment context, the tap does nothing.
        observer.fragment.context?.let { context ->
            post.followingStatus = "FOLLOW_PENDING"
            observer.fragment.mPost?.followingStatus = "FOLLOW_PENDING"
            observer.fragment.setFollowPending()
            FollowUtil.follow(
                context,
                currentPetId,
                post.posterPetId,
                {
                    post.followingStatus = it
                    observer.fragment.mPost?.followingStatus = it
                    AnalyticsUtils.trackCustomEventToDoFollowFromPost(observer.fragment.contentName)
                    observer.fragment.setFollowAccepted()
                },
                {
                    // On failure the pending state is undone to not following before the error
                    // reaches the fragment's error listener.
                    post.followingStatus = null
                    observer.fragment.mPost?.followingStatus = null
                    observer.fragment.setNotFollowing()

                    observer.fragment.errorListener.invoke(it)
                }
            )
        }
    }
}
