/*
 * Asks the adapter to show a comment's replies for the row's current position, showing the loading
 * spinner first only when no replies have been fetched yet.
 */
package com.dradavia.zoopix.android.view.adapter

import android.widget.ProgressBar
import android.view.View

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

internal class ViewRepliesAction(private val holder: CommentViewHolder, private val comment: Comment) : () -> Unit {
    override fun invoke() {
        // A null replies list means nothing is loaded, so the spinner shows. An empty list counts
        // as loaded and skips it.
        if (comment.replies == null) {
            (holder.itemView.findViewById<ProgressBar>(R.id.progress_load_replies)).visible()
        }
        holder.adapter.onViewReplies(holder.adapterPosition, comment.id)
    }
}
