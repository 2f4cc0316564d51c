/*
 * Click listener for a notification row's button that opens the detail screen of the post it was
 * given, using the row's context as the activity and the fixed flags false and true.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class NotificationButtonClick(private val post: Post, private val holder: NotificationsListAdapter.NotificationViewHolder): View.OnClickListener {
    override fun onClick(p0: View?) {
        NavigatorUtils.navigateToPostDetail(holder.itemView.context as? AppCompatActivity, post, false, true)
    }
}
