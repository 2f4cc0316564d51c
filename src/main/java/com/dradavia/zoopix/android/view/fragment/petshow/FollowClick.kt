/*
 * Handles a follow tap optimistically: both the clicked post and the fragment's mPost are marked
 * FOLLOW_PENDING and the button shows pending before FollowUtil.follow is called. On success, both
 * posts take the returned status and the button shows accepted. On error, both are cleared, the
 * button reverts and the error goes to the fragment's errorListener.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FollowUtil

internal class FollowClick(private val currentPetId:Int, private val runContext:Context, private val  post:Post, private val  fragment: PetShowHistoryPostDetailFragment):(View)->Unit {
    /**
     * If the fragment has no context, for example when it is detached, the tap does nothing.
     */
    override fun invoke(p1: View) {
        fragment.context?.let { context ->
            post.followingStatus = "FOLLOW_PENDING"
            fragment.mPost?.followingStatus = "FOLLOW_PENDING"
            fragment.setFollowPending()
            FollowUtil.follow(context,
                currentPetId,
                post.posterPetId,{ response ->
                    post.followingStatus = response
                    fragment.mPost?.followingStatus = response
                    AnalyticsUtils.trackCustomEventToDoFollowFromPost(fragment.contentName)
                    fragment.setFollowAccepted()
                }, { error ->
                    post.followingStatus = null
                    fragment.mPost?.followingStatus = null
                    fragment.setNotFollowing()
                    fragment.errorListener(error)
                })
        }
    }
}
