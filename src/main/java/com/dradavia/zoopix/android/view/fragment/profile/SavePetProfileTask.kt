/*
 * Background step of a pet-profile save. It takes the last chosen picture path, if there is one,
 * scales it into an avatar Uri, and sends it with every form field to
 * MyPetsRepository.updatePetProfile. The success and error callbacks it passes keep a reference to
 * this task, which is how they later reach the fragment and onDone.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import org.jetbrains.anko.AnkoAsyncContext

class SavePetProfileTask(
    val mContext: AppCompatActivity,
    val currentPetId: Int?,
    val nameStr: String?,
    val usernameStr: String?,
    val isPetRescued: Boolean,
    val bio: String?,
    val breed: String?,
    val petType: String?,
    val gender: String?,
    val showPetMemorial: Boolean,
    val birthDate: String?,
    val deathDate: String?,
    val fragment: EditPetProfileFragment,
    val onDone: () -> Unit
) : (AnkoAsyncContext<EditPetProfileFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<EditPetProfileFragment>) {

        val photoPath = UserUtils.getLastPicturePath(mContext)
        // With no stored path the Uri is null, so the update is sent without a file.
        val photo: Uri? = photoPath?.let {
            ImageUtils.getScaledAvatarImageUriFromPath(
                context = mContext,
                path = photoPath
            )
        }
        // currentPetId must be set before the task runs; a null id throws here, before any request
        // is made.
        MyPetsRepository.updatePetProfile(
            context = mContext,
            petId = currentPetId!!,
            fileUri = photo,
            name = nameStr,
            username = usernameStr,
            isPetRescued = isPetRescued,
            bio = bio,
            breed = breed,
            petType = petType,
            gender = gender,
            showPetMemorial = showPetMemorial,
            birthDate = birthDate,
            deceasedDate = deathDate,
            success = SavePetProfileSuccess(
                task = this,
                asyncContext = asyncContext
            ),
            failure = SavePetProfileError(
                task = this,
                asyncContext = asyncContext
            )
        )
    }
}
