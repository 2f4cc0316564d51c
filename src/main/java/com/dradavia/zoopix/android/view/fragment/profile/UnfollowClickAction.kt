/*
 * Asks for confirmation in a titled dialog before unfollowing the shown profile. Only the positive
 * button calls the view model's unfollow.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment

internal class UnfollowClickAction(private val fragment: UserProfileFragment, private val profile: Profile): (View) -> Unit {

    override fun invoke(view: View) {
        // Without an attached context no dialog appears and nothing is unfollowed.
        fragment.context?.let {
            CustomDialogFragment.Builder(it)
                    .setTitle(fragment.getString(R.string.confirm_unfollow, profile.name))
                    .setPositiveButton(R.string.unfollow) { fragment.profileViewModel.unfollowProfile() }
                    .setNegativeButton(R.string.cancel)
                    .create()
                    .show(fragment.fragmentManager, "dialog unfollow")
        }
    }

}
