/*
 * Applies an update response on the UI thread. Success hides progress, posts the returned profile,
 * runs onDone and logs an analytics event. Failure re-enables the save button and shows an
 * unexpected-error dialog.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.widget.Button
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import com.dradavia.zoopix.android.util.AnalyticsUtils
import retrofit2.Response

class SavePetProfileSuccessUi(
    val success: SavePetProfileSuccess,
    val response: Response<ProfileResponse>
) : (EditPetProfileFragment) -> Unit {
    override fun invoke(p1: EditPetProfileFragment) {
        if (response.isSuccessful) {
            success.task.fragment.showProgress(false)
            // A null body posts null to the profile LiveData.
            success.task.fragment.profileViewModel.profile.postValue(response.body()?.profile)
            success.task.onDone.invoke()
            AnalyticsUtils.trackCustomEvent("pet_profile_edited")
        } else {
            // Unlike the success branch, this branch does nothing once the fragment has lost its
            // context.
            if (success.task.fragment.context != null) {
                success.task.fragment.showProgress(false)
                success.task.fragment.view?.findViewById<Button>(R.id.btn_save_profile)?.isEnabled = true
                success.task.fragment.showErrorDialog(
                    success.task.fragment.getString(R.string.error),
                    success.task.fragment.getString(R.string.error_unexpected)
                )
            }
        }
    }
}
