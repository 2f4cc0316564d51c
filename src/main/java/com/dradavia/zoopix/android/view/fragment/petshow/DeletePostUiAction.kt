/*
 * Main-thread step after a successful delete: it invalidates the view model's data source, then
 * leaves the detail screen.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.navigation.fragment.findNavController

internal class DeletePostUiAction(private val outer: DeletePostBackgroundAction) : (PetShowHistoryPostDetailFragment) -> Unit {
            override fun invoke(it: PetShowHistoryPostDetailFragment) {
                outer.outer.fragment.viewModel.invalidateDataSource()
                // A fragment without a fragment manager is not attached, so navigation is skipped.
                outer.outer.fragment.fragmentManager?.let { outer.outer.fragment.findNavController().popBackStack() }
            }
        }
