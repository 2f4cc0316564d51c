/*
 * Shows a dialog telling the user their email is not verified, with a button that sends the
 * verification email again. The dialog reads an origin label from its arguments and takes the
 * current profile from the activity-scoped ProfileViewModel. When the positive button is pressed,
 * the analytics event and the repository call run off the main thread. Control then returns to the
 * UI thread, which either opens EmailToVerifySentDialog or shows an error toast. Opening it
 * through show() also logs an analytics event under TAG.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.repository.UsersRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EmailNotVerifiedDialog : BaseDialogFragment() {

    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Origin label sent with the send-email analytics event; it stays empty when the arguments are
     * missing or lack ARG_FROM.
     */
    private var from: String = ""


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        arguments?.let {
            (it.getString(ARG_FROM, "")).also { from = it }
        }

        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        // The model is scoped to the activity, so it holds the profile that the activity's other
        // screens loaded. If that profile or its email is null when the button is pressed, the
        // click does nothing.
        profileViewModel = ViewModelProviders.of(activity).get(ProfileViewModel::class.java)
        val builder = AlertDialogBuilderCustom(activity)
        val inflater = LayoutInflater.from(activity)

        //Setup the view
        val customView = inflater.inflate(R.layout.dialog_category_info, null)

        // The category info layout is reused here, with only its title and text replaced.
        val txtTitle = customView.findViewById<TextView>(R.id.txt_dialog_title)
        txtTitle.text = activity.getString(R.string.title_email_not_verified)
        val txtDesc = customView.findViewById<TextView>(R.id.txt_dialog_text)
        txtDesc.text = activity.getString(R.string.verify_email_to_vote)
        builder.setView(customView)

        // Add action buttons
        builder.setPositiveButton(R.string.send_email) { _, _ ->
            // Send email request
            profileViewModel.profile.value?.let { profile ->
                profile.petGuardianEmail?.let { email ->
                    doAsync {
                        // The event is logged on the background thread, before the request and
                        // whatever its outcome.
                        AnalyticsUtils.trackCustomEventSendVerifyEmail(from)
                        // A null result from verifyEmail leaves the user with no feedback, neither
                        // the success dialog nor the toast.
                        UsersRepository.verifyEmail(email)?.let { response ->
                            uiThread {
                                if (response.isSuccessful) {
                                    // The success dialog is shown on the activity's fragment
                                    // manager, because this dialog closes itself once the button
                                    // is pressed.
                                    activity.supportFragmentManager?.let { supportFragmentManager: FragmentManager ->
                                        EmailToVerifySentDialog()
                                                .show(supportFragmentManager, TAG_EMAIL_SENT_DIALOG)
                                    }
                                } else {
                                    // The context check skips the toast when this fragment is
                                    // already detached, though the toast itself uses the captured
                                    // activity.
                                    context?.run {
                                        Toast.makeText(activity, R.string.send_email_error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    }
                }

            }


        }.setNegativeButton(R.string.cancel) { _, _ -> }

        return builder.create()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The event is logged on every call, before the fragment is added.
        AnalyticsUtils.trackCustomEvent(TAG)
        super.show(manager, tag)
    }

    companion object {
        const val TAG = "email_not_verified_popup"
        /**
         * Fragment tag for the follow-up dialog shown after a successful send.
         */
        const val TAG_EMAIL_SENT_DIALOG = "email sent"
        const val ARG_FROM = "from"

    }
}
