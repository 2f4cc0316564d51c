/*
 * Confirmed unfollow: saves the old status so a failure can restore it, shows not following at
 * once, then starts UnfollowAsyncLambda.
 */
package com.dradavia.zoopix.android.view.fragment

import org.jetbrains.anko.doAsync

internal class UnfollowAction(val parent: UnfollowClick) : () -> Unit {
    override fun invoke() {
        val previousFollowingStatus = parent.post.followingStatus
        parent.post.followingStatus = null
        parent.parent.fragment.setNotFollowing()
        parent.parent.fragment.doAsync(task = UnfollowAsyncLambda(this, previousFollowingStatus))
    }
}
