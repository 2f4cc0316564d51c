/*
 * Deferred add-pet step handed to the fragment's save dialog: it flags the fragment as calling a
 * sub-screen, then starts AddPetActivity with origin AddPet.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import org.jetbrains.anko.internals.AnkoInternals

class AddPetAction(
    val listener: AddPetClickListener
) : () -> Unit {
    override fun invoke() {
        listener.fragment.callingSubFragment = true
        // With no context the flag stays set, but no activity starts.
        listener.fragment.context?.let {
            // The result comes back to this fragment under request code REQUEST_ADD_PET.
            listener.fragment.startActivityForResult(
                AnkoInternals.createIntent(
                    it,
                    AddPetActivity::class.java,
                    arrayOf("addPetOrigin" to AddPetOrigin.AddPet.name)
                ),
                AddPetActivity.REQUEST_ADD_PET
            )
        }
    }

}
