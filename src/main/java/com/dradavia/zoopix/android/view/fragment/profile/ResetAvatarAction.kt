package com.dradavia.zoopix.android.view.fragment.profile

import android.content.Context
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.ImageUtils

class ResetAvatarAction(val context: Context, val fragment: EditPetProfileFragment, val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        fragment.apply {
            // Clears the flag and reloads avatarURL, dropping any newly picked image.
            avatarChanged = false
            ImageUtils.loadAvatar(
                this@ResetAvatarAction.context,
                avatarURL,
                requireView().findViewById(R.id.img_avatar)
            )
            callback()
        }
    }
}
