/*
 * Click handler that opens the fragment's save dialog and hands it an AddPetAction built on this
 * listener.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

class AddPetClickListener(
    val fragment: EditPetProfileFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.showSaveDialog(AddPetAction(this))
    }

}
