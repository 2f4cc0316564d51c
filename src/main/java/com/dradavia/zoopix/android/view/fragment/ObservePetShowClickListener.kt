/*
 * Chooses between the live pet show post screen and the pet show history post screen for a post,
 * based on the saved current show and the post's creation time.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

internal class ObservePetShowClickListener(
        private val context: Context,
        private val observer: PostDetailFragmentObserver<*>,
        private val post: Post
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only an AppCompatActivity context acts; any other context makes the click a no-op.
        val activity = context as? AppCompatActivity
        activity?.let {
            val petShowStatus = UserUtils.getPetShowStatus(it)
            val current = petShowStatus?.current
            val createdAt = post.createdAt
            // A missing current show or a missing creation date falls back to the history screen.
            if (current == null || createdAt == null) {
                NavigatorUtils.navigateToPetShowHistoryPostDetail(it, post, false, true)
            } else {
                // Posts created while the current pet show is open belong to it; others go to the history
                if (current.isOpen && current.startAt.time < createdAt.time && current.endAt.time > createdAt.time) {
                    // Both bounds are strict: with start 100 and end 200 ms, a post at 150 comes
                    // here, while one at exactly 100 or 200, or any post in a closed show, goes to
                    // history.
                    NavigatorUtils.navigateToPetShowPostDetail(it, post, false, true)
                } else {
                    NavigatorUtils.navigateToPetShowHistoryPostDetail(it, post, false, true)
                }
            }
        }
    }
}
