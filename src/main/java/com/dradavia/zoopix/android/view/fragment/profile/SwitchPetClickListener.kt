/*
 * Click handler that shows a SwitchPetDialog with its add-pet option turned off, using the
 * fragment manager of the fragment behind the LoadMyPetsUi. It then logs a switch-pet event tagged
 * edit_pet_profile.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.View
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog

class SwitchPetClickListener(val ui: LoadMyPetsUi) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = SwitchPetDialog()
        val args = Bundle()
        args.putBoolean("show add pet", false)
        dialog.arguments = args
        dialog.show(ui.task.fragment.fragmentManager, "switchPet Dialog")
        AnalyticsUtils.trackCustomEventSwitchPet("edit_pet_profile")
    }

}
