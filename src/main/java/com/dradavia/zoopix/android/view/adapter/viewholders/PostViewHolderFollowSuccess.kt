/*
 * After a successful follow, logs the analytics event and stores the server's status on the post,
 * then shows the holder as accepted whatever that status is.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import com.dradavia.zoopix.android.util.AnalyticsUtils

internal class PostViewHolderFollowSuccess(private val click: FollowClickListener) : (String?) -> Unit {
    override operator fun invoke(followingStatus: String?) {
        AnalyticsUtils.trackCustomEventToDoFollowFromPost(screenName = click.screenName)
        click.post.followingStatus = followingStatus
        click.holder.setFollowAccepted()
    }
}
