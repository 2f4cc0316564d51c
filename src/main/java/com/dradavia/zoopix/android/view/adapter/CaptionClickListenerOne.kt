/*
 * Opens the posting pet's profile when a caption's name is clicked, using the context of the
 * stored comment view rather than the clicked view.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class CaptionNameClickListener(private val commentView: View, private val caption: String, private val holder : CommentsListAdapter.HeaderViewHolder, val post : Post) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The safe cast yields null when that context is not an AppCompatActivity.
        NavigatorUtils.navigateToProfile(commentView.context as? AppCompatActivity, post.posterPet)
    }
}
