/*
 * Forwards a click to the adapter so it collapses a comment's replies, passing the row's position
 * and the comment id.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View

import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

internal class HideRepliesClickListener(private val holder: CommentViewHolder, private val comment: Comment) : View.OnClickListener {
    override fun onClick(view: View) {
        // adapterPosition is read at click time, so it reflects moves made since binding. It can
        // be NO_POSITION (-1) while the row is being removed.
        holder.adapter.onHideReplies(holder.adapterPosition, comment.id)
    }
}
