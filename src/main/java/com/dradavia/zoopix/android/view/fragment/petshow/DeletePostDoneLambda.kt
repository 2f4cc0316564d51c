/*
 * UI-thread end of a deletion: it refreshes the view model's data and standings, then pops the
 * back stack only while a fragment manager is present.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.navigation.fragment.findNavController

internal class DeletePostDoneLambda(val parent: DeletePostAsyncLambda) :
    Function1<PetShowPostDetailFragment, Unit> {
    override fun invoke(it: PetShowPostDetailFragment) {
        parent.parent.parent.viewModel.invalidateDataSource()
        parent.parent.parent.viewModel.loadCurrentStandings()
        parent.parent.parent.fragmentManager?.let { parent.parent.parent.findNavController().popBackStack() }
    }

}
