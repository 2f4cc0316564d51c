/*
 * Runs on Anko's background executor. It sends the like through one of two repositories, chosen by
 * the adapter's mode, then posts the response back to the UI thread as a LikeResult.
 */
package com.dradavia.zoopix.android.view.adapter

import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LikeTask(val parent: LikeClickListener) : (AnkoAsyncContext<CommentViewHolder>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<CommentViewHolder>) {
        // fromPetShow picks the endpoint: pet show comments are addressed by petShowPostId and
        // comment id, while other comments use commenter user, pet, post and comment ids.
        val response = if (parent.holder.adapter.fromPetShow) {
            PetShowRepository.lickComment(parent.commentView.context, parent.comment.petShowPostId, parent.comment.id)
        } else {
            PostsRepository.lickComment(parent.commentView.context, parent.comment.commenterUserId,
                    parent.comment.commenterPetId, parent.comment.postId, parent.comment.id)
        }

        // Anko holds the CommentViewHolder weakly, so uiThread runs the result only if the holder
        // is still alive. If it has been collected, the rollback or analytics step is skipped.
        it.uiThread(LikeResult(this, response))
    }
}
