/*
 * Background step that fetches the user's pets from MyPetsRepository and hands the response to
 * LoadMyPetsUi on the UI thread.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.content.Context
import com.dradavia.zoopix.android.repository.MyPetsRepository
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadMyPetsTask(val context: Context, val fragment: EditPetProfileFragment) :
    (AnkoAsyncContext<EditPetProfileFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<EditPetProfileFragment>) {
        val response = MyPetsRepository.getMyPets(context)
        // A null or failed response does nothing, so the switch button keeps whatever visibility
        // it had.
        if (response != null) {
            if (response.isSuccessful) {
                asyncContext.uiThread(LoadMyPetsUi(this, asyncContext, response))
            }
        }
    }

}
