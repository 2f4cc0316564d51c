/*
 * Follows the post's poster after a click. The post and holder are marked pending at once.
 * FollowUtil then reports back through PostViewHolderFollowSuccess or PostViewHolderFollowError,
 * which read this listener's fields to update the same post and holder.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.FollowUtil

internal class FollowClickListener(
        val holder: PostViewHolder,
        val post: Post,
        val currentPet: Pet?,
        val screenName: String,
        val errorListener: (String) -> Unit) : (View) -> Unit {
    override operator fun invoke(v: View) {
        val context = holder.itemView.context
        if (context != null) {
            // Stored on the post model as well, so the pending state survives a rebind of the
            // holder.
            post.followingStatus = "FOLLOW_PENDING"
            holder.setFollowPending()
            FollowUtil.follow(
                    context, currentPet?.id, post.posterPetId, PostViewHolderFollowSuccess(
                    this
            ), PostViewHolderFollowError(this))
        }
    }
}
