/*
 * Handles picks from a pet show post's popup menu by mapping each item id to one action on the
 * given post and fragment. Each branch returns the Boolean from its call as the handled result.
 * Unknown ids return false, so the menu treats them as unhandled.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.MenuItem

import androidx.appcompat.widget.PopupMenu

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

class PetShowPostOptionsMenuClickListener(
    val fragment: PetShowPostDetailFragment,
    private val post: Post
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {

        return when (item.itemId) {

            R.id.petshow_post_option_delete -> fragment.deletePost(post)

            // Blocking hands ModerationUtils the poster owner's id and a PopBackStackAction built
            // from this listener.
            R.id.post_option_block_user -> ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context,
                PopBackStackAction(this))

            R.id.post_option_help -> fragment.showHelp()

            R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(fragment.activity)

            R.id.post_option_report_post -> ModerationUtils.reportPost(post.id, post.posterPetId,
                fragment.fragmentManager)

            R.id.post_option_report_user -> ModerationUtils.reportUser(post.posterPetOwnerId, post.posterPetId,
                fragment.fragmentManager)

            else -> false
        }
    }
}
