/*
 * Handles taps in a post's options menu, sending each known item to the fragment or to the
 * moderation helpers along with the post's ids, and reports whether the tap was consumed.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

class PostOptionsMenuListener(private val fragment: FeedFollowingFragment, private val post: Post) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Each branch returns its call's result as the handled flag; unknown item ids return false
        // so the menu can let other handling run.
        return when (item.itemId) {
            R.id.post_option_block_user -> ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context, {
                // Both data sources are invalidated so that both lists reload after the block.
                fragment.feedViewModel.invalidateDataSource()
                fragment.ptfViewModel.invalidateDataSource()
            })
            R.id.post_option_delete -> fragment.deletePost(post)
            R.id.post_option_edit -> fragment.editPost(post)
            R.id.post_option_help -> fragment.showHelp()
            R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(fragment.activity)
            R.id.post_option_report_post -> ModerationUtils.reportPost(
                    post.id,
                    post.posterPetId,
                    fragment.fragmentManager
            )
            R.id.post_option_report_user -> ModerationUtils.reportUser(
                    post.posterPetOwnerId,
                    post.posterPetId,
                    fragment.fragmentManager
            )
            else -> false
        }
    }
}
