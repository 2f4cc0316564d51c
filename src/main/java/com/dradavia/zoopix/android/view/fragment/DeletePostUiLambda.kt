/*
 * After a successful delete, refreshes profile data and leaves the post screen.
 */
package com.dradavia.zoopix.android.view.fragment

import androidx.navigation.fragment.findNavController

internal class DeletePostUiLambda(private val parent: DeletePostAsyncLambda) : (PostDetailFragment) -> Unit {
    override fun invoke(it: PostDetailFragment) {
        with(parent.parent.fragment) {
            userProfileViewModel.invalidateDataSource()
            // Navigation is skipped while fragmentManager is null.
            fragmentManager?.let { findNavController().popBackStack() }
        }
    }
}
