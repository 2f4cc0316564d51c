/*
 * UI-thread step that sets the switch-pet button's visibility from the pet count in a successful
 * response body, and wires the button to SwitchPetClickListener.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.widget.ImageButton
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Response

class LoadMyPetsUi(
    val task: LoadMyPetsTask,
    val asyncContext: AnkoAsyncContext<EditPetProfileFragment>,
    val response: Response<PetsResponse>
) : (EditPetProfileFragment) -> Unit {
    override fun invoke(p1: EditPetProfileFragment) {
        // A missing body or data list leaves the button untouched; an empty or one-pet list hides
        // it, and two or more pets show it.
        response.body()?.data?.let {
            // The switch button is only offered when the user has more than one pet
            if (it.size > 1) {
                // The view is looked up on each access, so a fragment without a view changes
                // nothing.
                task.fragment.view?.findViewById<ImageButton>(R.id.btn_switch_pet)?.visible()
                task.fragment.view?.findViewById<ImageButton>(R.id.btn_switch_pet)
                    ?.setOnClickListener(SwitchPetClickListener(this))
            } else {
                task.fragment.view?.findViewById<ImageButton>(R.id.btn_switch_pet)?.gone()
            }
        }
    }
}
