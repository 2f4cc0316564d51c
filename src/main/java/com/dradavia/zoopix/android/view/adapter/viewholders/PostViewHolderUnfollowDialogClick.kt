/*
 * Confirms an unfollow. It saves the current status and shows the post as not followed, then runs
 * PostViewHolderUnfollowAsync in the background with the saved status so that a failure can
 * restore it.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.content.Context
import android.content.DialogInterface
import org.jetbrains.anko.doAsync

internal class PostViewHolderUnfollowDialogClick(val context: Context, val click: UnfollowClickListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val previousFollowingStatus = click.post.followingStatus
        // Optimistically show the post as unfollowed; restored on failure
        click.post.followingStatus = null
        click.holder.setNotFollowing()
        click.holder.doAsync(task = PostViewHolderUnfollowAsync(this, previousFollowingStatus))
    }
}
