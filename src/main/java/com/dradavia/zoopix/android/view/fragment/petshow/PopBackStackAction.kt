/*
 * Pops the fragment's navigation back stack, but only while the fragment still has a fragment
 * manager.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.navigation.fragment.findNavController

class PopBackStackAction(private val handler: PetShowPostOptionsMenuClickListener): () -> Unit {
    override fun invoke() {
        handler.fragment.fragmentManager?.let { handler.fragment.findNavController().popBackStack() }
    }
}
