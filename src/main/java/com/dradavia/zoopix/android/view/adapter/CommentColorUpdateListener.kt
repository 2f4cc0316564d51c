/*
 * Paints a comment row's background with each color a ValueAnimator produces, so an animated color
 * change shows frame by frame on the row's comment container.
 */
package com.dradavia.zoopix.android.view.adapter

import android.animation.ValueAnimator
import android.widget.RelativeLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

internal class CommentColorUpdateListener(private val holder: CommentViewHolder, private val comment: Comment) :
        ValueAnimator.AnimatorUpdateListener {
    /**
     * Runs once per animation frame, and the cast to Int throws ClassCastException if the animator
     * yields anything other than an Int.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        (holder.itemView.findViewById<RelativeLayout>(R.id.comment_container)).setBackgroundColor(animator.animatedValue as Int)
    }
}
