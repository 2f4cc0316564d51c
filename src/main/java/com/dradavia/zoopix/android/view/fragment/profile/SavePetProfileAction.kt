/*
 * Starts the fragment's pet profile save, handing it a block that calls the callback.
 */
package com.dradavia.zoopix.android.view.fragment.profile

class SavePetProfileAction(val fragment: EditPetProfileFragment, val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        fragment.attemptSavePetProfile {
            callback()
        }
    }
}
