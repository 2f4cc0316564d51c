/*
 * Handles the post options popup menu. Edit, delete and help go to the fragment, while user and
 * post reports, blocking and problem reports go to ModerationUtils. Blocking passes a
 * PostBlockedRefresh, which reloads the fragment's posts.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

internal class PostOptionsMenuListener(val fragment: ExploreFilterFragment, val post: Post) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The result of each branch becomes the handled flag, and any unrecognised item returns
        // false so that the popup treats it as unhandled.
        return when (item.itemId) {
            R.id.post_option_edit -> fragment.editPost(post)
            R.id.post_option_delete -> fragment.deletePost(post)
            R.id.post_option_report_user -> ModerationUtils.reportUser(post.posterPetOwnerId, post.posterPetId, fragment.fragmentManager)
            R.id.post_option_report_post -> ModerationUtils.reportPost(post.id, post.posterPetId, fragment.fragmentManager)
            R.id.post_option_block_user -> ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context, PostBlockedRefresh(this))
            R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(fragment.activity)
            R.id.post_option_help -> fragment.showHelp()

            else -> false
        }
    }
}
