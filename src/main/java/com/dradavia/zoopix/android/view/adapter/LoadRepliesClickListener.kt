/*
 * Shows the replies spinner on a comment row and asks the adapter to load more replies for that
 * comment.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import android.widget.ProgressBar

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

internal class ViewMoreRepliesClickListener(private val holder: CommentViewHolder, private val comment: Comment) :
        View.OnClickListener {
    override fun onClick(view: View) {
        (holder.itemView.findViewById<ProgressBar>(R.id.progress_load_replies)).visible()
        // Argument order here is comment id then position, the reverse of onHideReplies and
        // onViewReplies.
        holder.adapter.onLoadMore(comment.id, holder.adapterPosition)
    }
}
