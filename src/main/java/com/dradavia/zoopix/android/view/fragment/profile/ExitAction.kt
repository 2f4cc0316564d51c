/*
 * Action that calls exit on its save-profile listener's fragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

class ExitAction(
    val listener: SavePetProfileClickListener
) : () -> Unit {
    override fun invoke() {
        listener.fragment.exit()
    }

}
