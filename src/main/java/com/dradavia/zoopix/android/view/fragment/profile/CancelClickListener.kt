/*
 * Handles cancel in the pet profile editor: unsaved changes bring up an exit dialog first,
 * otherwise it exits at once, and both paths log the same cancellation event.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils

class CancelClickListener(val fragment: EditPetProfileFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            if (hasUnsavedChanges()) {
                showExitDialog {
                    // If the fragment has no context when this callback runs, it neither resets
                    // the avatar nor exits.
                    context?.apply {
                        ImageUtils.loadAvatar(this, avatarURL, requireView().findViewById(R.id.img_avatar))
                        exit()
                        AnalyticsUtils.trackCustomEvent("edit_profile_cancelled")
                    }
                }
            } else {
                exit()
                AnalyticsUtils.trackCustomEvent("edit_profile_cancelled")
            }
        }
    }
}
