/*
 * Applies a like to a comment optimistically and redraws its row, then starts LikeTask in the
 * background to send the request. LikeResult rolls the change back if the request fails.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View

import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

import org.jetbrains.anko.doAsync

/**
 * holder, commentView and comment are public so LikeTask and LikeResult can reach them through
 * parent.
 */
internal class LikeClickListener(
        private val ownerId: Int?,
        private val post: Post,
        val holder: CommentViewHolder,
        val commentView: View,
        val comment: Comment) : (View) -> Unit {
    override fun invoke(view: View) {
        // The model changes and the row redraws before any network call, so a count of 4 shows as
        // 5 at once.
        comment.liked = true
        comment.likesCount += 1
        holder.adapter.notifyItemChanged(holder.adapterPosition)

        //perform like/unlike feature request
        holder.doAsync(task = LikeTask(this))
    }
}
