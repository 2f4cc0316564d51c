/*
 * On click, builds a local action that flags the fragment as calling a sub-screen and navigates
 * the activity to the edit-about-me screen, then hands that action to the fragment's save dialog.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.NavigatorUtils

class EditAboutMeClickListener(
    val activity: AppCompatActivity,
    val fragment: EditPetProfileFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        class EditAboutMeAction : () -> Unit {
            override fun invoke() {
                fragment.callingSubFragment = true
                NavigatorUtils.navigateToEditAboutMe(activity)
            }
        }
        fragment.showSaveDialog(EditAboutMeAction())
    }

}
