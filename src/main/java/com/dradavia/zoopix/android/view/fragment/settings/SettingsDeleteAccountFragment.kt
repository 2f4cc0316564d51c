/*
 * Shows a settings screen where the user deletes the current account, with wording that depends on
 * whether the current pet is a business. Tapping the delete button opens a confirmation dialog.
 * Confirming runs the delete request on a background thread through doAsync, then moves back to
 * the UI thread to show the result. A success dialog appears only when the server answers
 * successfully and reports that an email was sent. Any other response, a null one, or a thrown
 * exception shows the same failure toast.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.response.EmailConfirmationResponse
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import org.jetbrains.anko.doAsync

class SettingsDeleteAccountFragment : ZoopixFragment() {
    /**
     * Tags under which the confirmation and success dialogs are added to the fragment manager.
     */
    private val TAG_DELETE_PET_DIALOG = "DELETE PET DIALOG"
    private val TAG_DELETE_PET_SUCCESS_DIALOG = "DELETE PET SUCCESS DIALOG"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_delete_account) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_delete_account) as? Toolbar)?.title =
            ""

        // With no context or no current pet, the layout's own texts stay in place; the up arrow
        // and the click listener are still set below.
        context?.let {
            UserUtils.getCurrentPet(it)?.let {
                var title: String
                var message: String

                // The chosen title is used both as the screen heading and as the delete button's
                // label.
                if (it.isBusiness) {
                    title = getString(R.string.settings_list_account_delete_account_business)
                    message = getString(R.string.settings_list_delete_account_confirmation_message_business)
                } else {
                    title = getString(R.string.settings_list_account_delete_account_pet)
                    message = getString(R.string.settings_list_delete_account_confirmation_message_pet)
                }

                requireView().findViewById<TextView>(R.id.settings_delete_account_message).text = message
                requireView().findViewById<TextView>(R.id.txt_setting_title).setText(title)
                requireView().findViewById<Button>(R.id.settings_delete_account_button).setText(title)
            }
        }

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Tapping only asks for confirmation; nothing is sent until the dialog's positive button
        // is pressed.
        requireView().findViewById<Button>(R.id.settings_delete_account_button).setOnClickListener {
            onDeleteAccount()
        }
    }

    private fun onDeleteAccount() {
        context?.let {
            val builder = CustomDialogFragment.Builder(it)

            // When no current pet is found, these keep their initial values, yet the dialog still
            // opens.
            var title = ""
            var message = ""

            UserUtils.getCurrentPet(it)?.let {
                if (it.isBusiness) {
                    title = getString(R.string.settings_list_delete_account_confirmation_title_business)
                    message = getString(R.string.settings_list_delete_account_confirmation_message_business)
                } else {
                    title = getString(R.string.settings_list_delete_account_confirmation_title_pet)
                    message = getString(R.string.settings_list_delete_account_confirmation_message_pet)
                }
            }

            builder.setTitle(title)
            builder.setMessage(message)

            // Only this positive action leads to the delete request.
            builder.setPositiveButton(R.string.settings_list_delete_account_confirmation_action_confirm_delete, {
                deleteAccount()
            })

            // The cancel button gets no action, so it only closes the dialog.
            builder.setNegativeButton(R.string.settings_list_delete_account_confirmation_action_cancel_delete)

            builder.create().show(fragmentManager, TAG_DELETE_PET_DIALOG)
        }
    }

    /**
     * The delete request runs on a background thread, so every toast and dialog is posted back
     * through runOnUiThread. Nothing is shown if the activity is gone by then.
     */
    private fun deleteAccount() {
        // A request that throws, e.g. with no network, shows the same failure toast.
        doAsync({
            activity?.runOnUiThread {
                context?.let { Toast.makeText(it, getText(R.string.settings_list_delete_account_failure_message), Toast.LENGTH_LONG).show() }
            }
        }) {
            // Context is read on the background thread; if the fragment is detached by then, no
            // request is sent and no message appears.
            context?.let { mContext ->
                val response = MyUserRepository.deleteUser(mContext)

                response?.let {
                    if (it.isSuccessful) {
                        activity?.runOnUiThread {
                            // A null body, or one of another type, gives null here and falls
                            // through to the failure toast after the let block.
                            val emailConfirmationResponse = it.body() as? EmailConfirmationResponse?
                            emailConfirmationResponse?.data?.let {
                                // An HTTP success alone is not enough; the server must also report
                                // that the email was sent.
                                if (it.isEmailSent) {
                                    showSuccessDialog()
                                } else {
                                    Toast.makeText(mContext, getText(R.string.settings_list_delete_account_failure_message), Toast.LENGTH_LONG).show()
                                }
                            } ?: Toast.makeText(mContext, getText(R.string.settings_list_delete_account_failure_message), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Any non-successful HTTP response shows the generic failure toast.
                        activity?.runOnUiThread {
                            Toast.makeText(mContext, getText(R.string.settings_list_delete_account_failure_message), Toast.LENGTH_LONG).show()
                        }                    }
                } ?: run {
                    // A null response from the repository is treated like a failed request.
                    activity?.runOnUiThread {
                        Toast.makeText(mContext, getText(R.string.settings_list_delete_account_failure_message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Tells the user the request went through; the single positive button has no action attached
     * and only dismisses the dialog.
     */
    fun showSuccessDialog() {
        context?.let {
            val builder = CustomDialogFragment.Builder(it)
            builder.setTitle(R.string.settings_list_delete_account_success_title)
            builder.setMessage(R.string.settings_list_delete_account_success_message)
            builder.setPositiveButton(R.string.settings_list_delete_account_success_action_positive)
            builder.create().show(fragmentManager, TAG_DELETE_PET_SUCCESS_DIALOG)
        }
    }

    /**
     * Fixed name that this screen reports to ZoopixFragment.
     */
    override fun getContentName(): String {
        return "delete account"
    }
}
