/*
 * Asks the user to switch to a given pet profile before opening content tied to a notification.
 * The pet and notification come from the fragment arguments, and the notification type decides
 * both the message and where the confirm button leads. Confirming first switches the pet through
 * the hosting MainActivity, then navigates to the follow requests or to the profile. Declining
 * only cancels the dialog.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity

class SwitchToSelectedPetDialog : BaseDialogFragment() {

    companion object {
        const val SWITCH_TO_SELECTED_PET_DIALOG_TAG = "switch to selected pet"
    }

    private var pet: Pet? = null
    private var notification: ZoopixNotification? = null

    //arguments
    val ARG_PET = "pet"
    val ARG_NOTIFICATION = "notification"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val args = arguments
        if (args != null) {
            pet = args.getParcelable(ARG_PET)
            notification = args.getParcelable(ARG_NOTIFICATION)
        }

        // Missing arguments or a missing pet ends here with an IllegalStateException, so no dialog
        // is built without both values.
        val pet = pet ?: throw IllegalStateException("pet to switch cannot be null")
        val notification = notification ?: throw IllegalStateException("notification cannot be null")

        // Captured once, so both button handlers work with the same host that built the dialog.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val builder = AlertDialog.Builder(activity)

        // Only these listed types set a message and buttons on the builder.
        when (notification.type) {
            "FOLLOW_REQUEST" -> {
                builder.setMessage(getString(R.string.title_switch_profile_friend_requests, pet.name))
                    .setPositiveButton(R.string.switch_pet) { _, _ ->
                        swithPet(pet)
                        // The safe cast passes null to the navigator when the host is not an
                        // AppCompatActivity.
                        NavigatorUtils.navigateToFollowRequests(activity as? AppCompatActivity)
                    }.setNegativeButton(R.string.dont_switch) { _, _ ->
                        dialog?.cancel()
                    }
            }
            "PETSHOW_WINNER_RIBBON",
            "PETSHOW_WINNER_1_PLACE",
            "PETSHOW_WINNER_2_PLACE",
            "PETSHOW_WINNER_3_PLACE" -> {
                builder.setMessage(getString(R.string.title_switch_profile_awards, pet.name))
                    .setPositiveButton(R.string.switch_pet) { _, _ ->
                        swithPet(pet)
                        NavigatorUtils.navigateToProfile(activity as? AppCompatActivity, notification)
                    }.setNegativeButton(R.string.dont_switch) { _, _ ->
                        dialog?.cancel()
                    }
            }
        }

        return builder.create()
    }

    /**
     * Does nothing when the context is not a MainActivity, so the navigation that follows still
     * runs without a switch.
     */
    internal fun swithPet(pet: Pet) {
        val activity = context as? MainActivity
        activity?.switchPet(pet)
    }
}
