package com.dradavia.zoopix.android.view.fragment.profile

import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Response

class SavePetProfileSuccess(
    val task: SavePetProfileTask,
    val asyncContext: AnkoAsyncContext<EditPetProfileFragment>
) : (Response<ProfileResponse>) -> Unit {
    override fun invoke(response: Response<ProfileResponse>) {
        // Cleared on the background thread, before the response status is checked, so even a
        // failed response clears it.
        task.fragment.avatarChanged = false
        asyncContext.uiThread(SavePetProfileSuccessUi(this, response))
    }
}
