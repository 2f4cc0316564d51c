/*
 * Maps each item of a post's options popup to an action on that post. Report and block go through
 * ModerationUtils, help and delete go through the fragment, and the result of each call becomes
 * the Boolean that tells the menu whether the click was handled.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

internal class PostOptionsMenuListener(private val fragment: PetShowFeedFragment, private val post: Post) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.post_option_report_post -> {
                ModerationUtils.reportPost(postId = post.id, reportedPetId = post.posterPetId, fragmentManager = fragment.fragmentManager)
            }
            R.id.post_option_report_user -> {
                ModerationUtils.reportUser(userId = post.posterPetOwnerId, reportedPetId = post.posterPetId, fragmentManager = fragment.fragmentManager)
            }
            R.id.post_option_report_a_problem -> {
                ModerationUtils.reportProblem(fragment.activity)
            }
            R.id.post_option_help -> fragment.showHelp()
            R.id.post_option_block_user -> {
                // Once the block goes through, the feed is invalidated and the standings are
                // reloaded, so the blocked user's posts can drop out.
                ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context, {
                    fragment.viewModel.invalidateDataSource()
                    fragment.viewModel.loadCurrentStandings()
                })
            }
            // This is the same confirmation flow that the fragment's own popup uses.
            R.id.petshow_post_option_delete -> {
                fragment.deletePost(post)
            }
            else -> false
        }
    }
}
