/*
 * Response callback for the profile update. Every response, successful or not, is forwarded on the
 * UI thread to SavePetProfileSuccessUi, which picks the success or error path.
 */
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
        // Cleared on the UI thread, and only when the response reports success.
        asyncContext.uiThread {
            // The flag is cleared before the UI step, so it is already false when onDone runs.
            if (response.isSuccessful) task.fragment.avatarChanged = false
            SavePetProfileSuccessUi(this@SavePetProfileSuccess, response).invoke(it)
        }
    }
}
