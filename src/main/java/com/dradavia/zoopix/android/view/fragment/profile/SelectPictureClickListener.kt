/*
 * Click handler that opens the avatar upload dialog from SelectPictureUtil for the given activity
 * and fragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.SelectPictureUtil

class SelectPictureClickListener(
    val activity: AppCompatActivity,
    val fragment: EditPetProfileFragment
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        SelectPictureUtil.showUploadAvatarDialog(activity, fragment)
    }

}
