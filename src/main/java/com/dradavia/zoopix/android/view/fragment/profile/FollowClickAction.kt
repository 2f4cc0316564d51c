/*
 * Follows the displayed profile on behalf of the current pet. It marks the profile pending at
 * once, then posts each later status change to the profile view model so observers redraw.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.FollowUtil
import com.dradavia.zoopix.android.util.UserUtils

internal class FollowClickAction(private val fragment: UserProfileFragment) : (View) -> Unit {

    override fun invoke(view: View) {
        fragment.profileViewModel.profile.value?.let { profile ->

            fragment.context?.let { context ->
                profile.followingStatus = "FOLLOW_PENDING"
                // Posting the pending status first lets the screen update before the network call
                // finishes.
                fragment.profileViewModel.profile.postValue(profile)
                // Without a current pet id the request is never sent, and the status stays
                // pending.
                UserUtils.getCurrentPet(context)?.id?.let { currentPetId ->
                    FollowUtil.follow(context, currentPetId, profile.id, { newStatus ->
                        profile.followingStatus = newStatus
                        // An accepted follow counts at once; a pending request does not.
                        if (newStatus == "FOLLOW_ACCEPTED") profile.followersCount++
                        AnalyticsUtils.trackCustomEventToDoFollow(currentPetId, profile.id)
                        fragment.profileViewModel.profile.postValue(profile)

                    }, { error ->
                        profile.followingStatus = null
                        // On failure the status resets to null so the profile reverts. A null
                        // error shows no dialog.
                        fragment.profileViewModel.profile.postValue(profile)
                        error?.let { DialogUtils.showErrorDialog(context, fragment.fragmentManager, it) }

                    })
                }
            }
        }
    }
}
