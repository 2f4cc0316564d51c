/*
 * Runs on the UI thread after a successful delete and refreshes the lists by invalidating their
 * data sources.
 */
package com.dradavia.zoopix.android.view.fragment

import com.dradavia.zoopix.android.util.UserUtils

/**
 * Ui update for post delete background task.
 */
internal class DeletePostUiUpdate (
    private val task: DeletePostBackgroundTask
) : (FeedFollowingFragment) -> Unit {

    override fun invoke(fragment: FeedFollowingFragment) {
        val pet = UserUtils.getCurrentPet(task.action.context)
        val petId = pet?.id
        // The profile list is refreshed only when the deleted post belongs to the current pet, and
        // a null current pet or id skips it. The feed is invalidated in every case.
        if (petId != null && task.action.post.posterPetId == petId) {
            task.action.fragment.userProfileViewModel.invalidateDataSource()
        }
        task.action.fragment.feedViewModel.invalidateDataSource()
    }

}
