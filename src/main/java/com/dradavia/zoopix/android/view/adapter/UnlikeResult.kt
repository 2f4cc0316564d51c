/*
 * Receives the unlike request's response on the UI thread. It either restores the like that
 * UnlikeClickListener removed or, when the server accepted the unlike, sends an analytics event.
 */
package com.dradavia.zoopix.android.view.adapter

import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

import retrofit2.Response

internal class UnlikeResult(private val task: UnlikeTask, private val response: Response<*>) : (CommentViewHolder) -> Unit {
    override fun invoke(it: CommentViewHolder) {
        // Any non-2xx response sets liked back to true and raises the count again, for example
        // from 4 to 5. It then redraws the row at the holder's current position.
        if (!response.isSuccessful) {
            // the request failed, so undo the optimistic unlike
            task.parent.comment.liked = true
            task.parent.comment.likesCount += 1
            task.parent.holder.adapter.notifyItemChanged(task.parent.holder.adapterPosition)
        } else {
            // The event carries the comment's user, pet, post and comment ids and the pet-show
            // flag that decided which repository UnlikeTask called.
            AnalyticsUtils.trackCustomEventToDoUnlick(task.parent.comment.commenterUserId,
                    task.parent.comment.commenterPetId, task.parent.comment.postId,
                    task.parent.comment.id, task.parent.holder.adapter.fromPetShow)
        }
    }
}
