/*
 * Pops the navigation back stack of the fragment held by the options listener when invoked.
 */
package com.dradavia.zoopix.android.view.fragment

import androidx.navigation.fragment.findNavController

internal class PostOptionsPopBackStack(
    private val listener: PostOptionsMenuClickListener
): (() -> Unit) {
    override fun invoke() {
        // Nothing is popped when the fragment has no fragment manager, i.e. it is not attached.
        listener.fragment.fragmentManager?.let { listener.fragment.findNavController().popBackStack() }
    }
}
