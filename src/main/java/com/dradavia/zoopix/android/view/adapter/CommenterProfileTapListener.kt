/*
 * On click, sends the user to the profile of the pet that authored a comment, using the comment
 * view's activity as the starting screen for NavigatorUtils.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter.CommentViewHolder

internal class BindCommentAvatarClickListener(
        private val ownerId: Int?,
        private val post: Post,
        private val holder: CommentViewHolder,
        private val commentView: View,
        private val comment: Comment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The target comes from the comment passed in at bind time. The safe cast yields null
        // rather than a crash when the view's context is not an AppCompatActivity.
        NavigatorUtils.navigateToProfile(commentView.context as? AppCompatActivity, comment.commenterPet)
    }
}
