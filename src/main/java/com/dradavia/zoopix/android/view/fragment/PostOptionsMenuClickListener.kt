/*
 * Maps each item of a post's options popup menu to a fragment action or a moderation call for that
 * post. The value each branch returns is handed back as whether the click was handled, and unknown
 * ids give false. Blocking a user also hands over a callback that can pop the fragment's
 * navigation back stack.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

internal class PostOptionsMenuClickListener(
    val fragment: PostDetailFragment,
    private val post: Post
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // item!! throws if the menu passes a null item.
        return when (item!!.itemId) {
            R.id.post_option_edit -> fragment.editPost(post)
            R.id.post_option_delete -> fragment.deletePost(post)
            // PostOptionsPopBackStack receives this listener so that, when ModerationUtils invokes
            // it, it reaches the same fragment.
            R.id.post_option_block_user ->
                ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context, PostOptionsPopBackStack(this))
            R.id.post_option_report_user ->
                ModerationUtils.reportUser(
                    post.posterPetOwnerId,
                    post.posterPetId,
                    fragment.fragmentManager
                )
            R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(fragment.activity)
            R.id.post_option_report_post ->
                ModerationUtils.reportPost(
                    post.id,
                    post.posterPetId,
                    fragment.fragmentManager
                )
            R.id.post_option_help -> fragment.showHelp()
            else -> false
        }
    }
}
