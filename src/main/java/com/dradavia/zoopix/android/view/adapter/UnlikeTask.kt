/*
 * Executes in Anko's background pool. It calls the unlike endpoint of PetShowRepository or
 * PostsRepository, depending on the adapter's mode, then hands the response to UnlikeResult on the
 * UI thread.
 */
package com.dradavia.zoopix.android.view.adapter

import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UnlikeTask(val parent: UnlikeClickListener) : (AnkoAsyncContext<CommentViewHolder>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<CommentViewHolder>) {
        // Pet show comments need only petShowPostId and the comment id. Regular posts need
        // commenter user, pet, post and comment ids.
        val response = if (parent.holder.adapter.fromPetShow) {
            PetShowRepository.unlickComment(parent.commentView.context, parent.comment.petShowPostId, parent.comment.id)
        } else {
            PostsRepository.unlickComment(parent.commentView.context, parent.comment.commenterUserId,
                    parent.comment.commenterPetId, parent.comment.postId, parent.comment.id)
        }

        // The holder is held through a weak reference, so if it has been garbage collected the
        // UnlikeResult never runs and no rollback happens.
        it.uiThread(UnlikeResult(this, response))
    }
}
