/*
 * Routes popup-menu choices on a post detail screen either to the fragment or to ModerationUtils,
 * passing along the post's ids and the fragment's activity, context or fragment manager.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import androidx.navigation.fragment.findNavController
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ModerationUtils

internal class PostOptionsMenuItemClickListener(private val fragment: PetShowHistoryPostDetailFragment,
                                            private val post: Post) : PopupMenu.OnMenuItemClickListener {

  /**
   * Returns whatever the chosen handler returns; unknown item ids return false, so the click is
   * not treated as consumed.
   */
  override fun onMenuItemClick(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.post_option_help -> fragment.showHelp()

      R.id.post_option_edit -> true

      R.id.post_option_delete -> fragment.deletePost(post)

      R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(fragment.activity)

      R.id.post_option_report_post -> ModerationUtils.reportPost(post.id, post.posterPetId, fragment.fragmentManager)

      R.id.post_option_report_user -> ModerationUtils.reportUser(post.posterPetOwnerId, post.posterPetId, fragment.fragmentManager)

      // The callback runs after blocking and pops the back stack only while the fragment still has
      // a fragment manager, leaving the blocked user's post.
      R.id.post_option_block_user -> ModerationUtils.blockUser(post.posterPetOwnerId, fragment.context, { fragment.fragmentManager?.let { fragment.findNavController().popBackStack() } })

      else -> false
    }
  }
}
