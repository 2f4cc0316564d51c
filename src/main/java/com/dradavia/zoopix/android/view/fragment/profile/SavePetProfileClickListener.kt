/*
 * Click handler that starts a pet-profile save on the fragment, giving it an ExitAction that calls
 * the fragment's exit.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

class SavePetProfileClickListener(
    val fragment: EditPetProfileFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.attemptSavePetProfile(ExitAction(this))
    }

}
