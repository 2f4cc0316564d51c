package com.dradavia.zoopix.android.view.fragment.profile

import android.content.Context
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils

class ResetAvatarAction(val context: Context, val fragment: EditPetProfileFragment, val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        fragment.apply {
            // Clears the flag and the stored picture path and reloads avatarURL, dropping any newly
            // picked image.
            avatarChanged = false
            UserUtils.saveLastPicturePath(this@ResetAvatarAction.context, null)
            ImageUtils.loadAvatar(
                this@ResetAvatarAction.context,
                avatarURL,
                requireView().findViewById(R.id.img_avatar)
            )
            callback()
        }
    }
}
