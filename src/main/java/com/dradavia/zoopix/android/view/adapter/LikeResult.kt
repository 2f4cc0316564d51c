/*
 * Runs on the UI thread with the like request's response. It either reverses the optimistic like
 * made by LikeClickListener or records an analytics event once the server has accepted it.
 */
package com.dradavia.zoopix.android.view.adapter

import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

import retrofit2.Response

internal class LikeResult(private val task: LikeTask, private val response: Response<*>) : (CommentViewHolder) -> Unit {
    override fun invoke(it: CommentViewHolder) {
        // isSuccessful is true only for HTTP 2xx, so any other status resets liked and takes the
        // count back, for example from 5 to 4. The row is then redrawn at its current position.
        if (!response.isSuccessful) {
            // the request failed, so undo the optimistic like
            task.parent.comment.liked = false
            task.parent.comment.likesCount += -1
            task.parent.holder.adapter.notifyItemChanged(task.parent.holder.adapterPosition)
        } else {
            // Analytics gets the comment's user, pet, post and comment ids plus the pet-show flag,
            // the same flag LikeTask used to pick its endpoint.
            AnalyticsUtils.trackCustomEventToDoLick(task.parent.comment.commenterUserId,
                    task.parent.comment.commenterPetId, task.parent.comment.postId,
                    task.parent.comment.id, task.parent.holder.adapter.fromPetShow)
        }
    }
}
