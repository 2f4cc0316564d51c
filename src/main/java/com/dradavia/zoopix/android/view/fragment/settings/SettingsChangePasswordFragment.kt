/*
 * Shows a change-password form with current, new and confirm fields, checks it locally, and then
 * sends the change request off the main thread. Save runs validateFields first. If the fields
 * pass, disableButtons makes both buttons unclickable, and doAsync calls
 * MyUserRepository.changeUserPassword on a background thread. Each reported outcome is posted back
 * through runOnUiThread. Success shows a toast and clears the form. An error response goes to
 * handleErrors, which puts the server message on the matching fields. A null response or a thrown
 * exception goes to showChangePasswordFailed. Each of these outcome paths makes the buttons
 * clickable again, and every method reads the same three EditTexts and two buttons afresh through
 * requireView.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import org.jetbrains.anko.doAsync

import org.json.JSONObject

import retrofit2.Response

import timber.log.Timber

/**
 * Settings change password fragment, the visual representation of change password screen
 * From here you can change the current user password for a new one, this fragment has some validations:
 * 1. if the new password and confirm password matches
 * 2. Check if all fields are filled (a blank one gets an error)
 *
 */
class SettingsChangePasswordFragment : ZoopixFragment() {

    /**
     * These three names are matched against the "name" field of the server's error JSON in
     * handleErrors to decide which fields get the error message.
     */
    val ERROR_PASSWORD_NOT_MATCH = "password_does_not_match"
    val ERROR_PASSWORD_NOT_AUTHORIZED = "user_not_authorized"
    val ERROR_PASSWORD_SEQUELIZE = "SequelizeValidationError"

    /**
     * Only inflates the layout; all lookups and listeners are set up in onViewCreated, once the
     * view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_change_password, container, false)
    }

    /**
     * Sets up the toolbar and wires both buttons, so these views must be present in the inflated
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toolbar becomes the activity's support action bar, and its own title is blanked so
        // the heading shows only through txt_setting_title.
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_change_password) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_change_password) as? Toolbar)?.title = ""
        requireView().findViewById<TextView>(R.id.txt_setting_title).text = getString(R.string.settings_list_profile_change_password)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requireView().findViewById<Button>(R.id.btn_change_password_save_password).setOnClickListener { saveNewPassword() }
        requireView().findViewById<Button>(R.id.btn_change_password_forgot_password).setOnClickListener { forgotPassword() }
    }

    /**
     * Hides the soft keyboard before the fragment pauses, so it does not stay open over the next
     * screen.
     */
    override fun onPause() {
        activity?.let { hideKeyboard(it) }
        super.onPause()
    }

    /**
     * Save the new password from the user, this dispatch a request to backend server and
     * in the case of success response - the success message is shown and the form it self is cleaned.
     * In other case with error message the error is show.
     */
    private fun saveNewPassword() {
        // When validation fails, no request is sent and the buttons stay clickable, with field
        // errors already shown.
        if (validateFields()) {
            // Blocks repeat taps while the request is in flight; the outcome paths below re-enable
            // both buttons.
            disableButtons()
            // doAsync calls this first lambda on the background thread when the body throws, and
            // showChangePasswordFailed posts its work to the UI thread.
            doAsync({ e ->
                Timber.e(e)
                showChangePasswordFailed()
            }) {
                // When the fragment has no context, the body is skipped; inside, `it` is that
                // Context, which is passed to the repository and the success toast.
                context?.let {
                    val currentPassword =
                        requireView().findViewById<EditText>(R.id.change_password_current_password).text.toString()
                    val newPassword =
                        requireView().findViewById<EditText>(R.id.change_password_new_password).text.toString()
                    val newPasswordConfirm =
                        requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).text.toString()
                    val response = MyUserRepository.changeUserPassword(
                        it,
                        currentPassword,
                        newPassword,
                        newPasswordConfirm
                    )
                    // A null response is treated like a failure: generic toast and buttons
                    // re-enabled.
                    if (response == null) {
                        showChangePasswordFailed()
                    }
                    response?.let { result ->
                        if (result.isSuccessful) {
                            // Toasts and view changes are posted to the UI thread because this
                            // code runs in the background block.
                            activity?.runOnUiThread {
                                Toast.makeText(
                                    it,
                                    getText(R.string.settings_list_change_password_success_message),
                                    Toast.LENGTH_LONG
                                ).show()
                                cleanForm()
                            }
                        } else {
                            // handleErrors does its own posting to the UI thread, so it can be
                            // called here directly.
                            handleErrors(response)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the context is an AppCompatActivity.
     */
    private fun forgotPassword() {
        (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToForgotPassword(it, true) }
    }

    /**
     * Function responsible to validate all fields, this filter make some validation
     * like:
     * - the all fields are filled
     * - the new password and confirm password match
     * - return a boolean representation, true in the case of all validations are ok or false in the opposite case
     *
     */
    private fun validateFields(): Boolean {
        // Every check runs, so all problems are marked at once, and cancel records whether any
        // failed.
        var cancel = false
        // Clears old errors first, so fields the user has fixed lose their marks.
        cleanErrors()
        var focusView: View? = null
        val password =
            requireView().findViewById<EditText>(R.id.change_password_current_password).text.toString()
        val newPassword =
            requireView().findViewById<EditText>(R.id.change_password_new_password).text.toString()
        val newPasswordConfirm =
            requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).text.toString()

        // Checked before the empty checks. If new is "abc" and confirm is empty, the mismatch
        // error is set first and then overwritten by the required-field error.
        if (!TextUtils.equals(newPassword, newPasswordConfirm)) {
            requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).error =
                getString(R.string.error_confirm_password)
            focusView =
                requireView().findViewById<EditText>(R.id.change_password_new_password_confirm)
            cancel = true
        }
        if (TextUtils.isEmpty(password)) {
            requireView().findViewById<EditText>(R.id.change_password_current_password).error =
                getString(R.string.error_field_required)
            focusView = requireView().findViewById<EditText>(R.id.change_password_current_password)
            cancel = true
        }
        if (TextUtils.isEmpty(newPassword)) {
            requireView().findViewById<EditText>(R.id.change_password_new_password).error =
                getString(R.string.error_field_required)
            focusView = requireView().findViewById<EditText>(R.id.change_password_new_password)
            cancel = true
        }
        if (TextUtils.isEmpty(newPasswordConfirm)) {
            requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).error =
                getString(R.string.error_field_required)
            focusView =
                requireView().findViewById<EditText>(R.id.change_password_new_password_confirm)
            cancel = true
        }
        // The last failing check in source order takes focus. With current and confirm both empty,
        // focus lands on confirm.
        focusView?.requestFocus()
        return !cancel
    }

    /**
     * Handle the wrong response and show like a toast the current error async
     * and re-enable the Buttons
     *
     * @param response - api response
     */
    private fun handleErrors(response: Response<Unit>) {
        // A missing error body falls through to the generic toast at the end.
        response.errorBody()?.let { error ->
            try {
                // The body is read once. The "error" value, taken as a string, is parsed again at
                // the next line as an object with name and message.
                val actualError = JSONObject(error.string()).getString("error")
                JSONObject(actualError).apply {
                    // A missing key or malformed JSON throws JSONException, which the catch turns
                    // into the generic error toast.
                    val errorName = getString("name")
                    val errorMessage = getString("message")
                    activity?.runOnUiThread {
                        cleanErrors()
                        // Unrecognised names set no field error, but the server message is still
                        // shown in the toast below.
                        when (errorName) {
                            ERROR_PASSWORD_NOT_MATCH -> {
                                requireView().findViewById<EditText>(R.id.change_password_new_password).error =
                                    errorMessage
                                requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).error =
                                    errorMessage
                            }
                            ERROR_PASSWORD_NOT_AUTHORIZED -> requireView().findViewById<EditText>(R.id.change_password_current_password).error =
                                errorMessage
                            ERROR_PASSWORD_SEQUELIZE -> {
                                requireView().findViewById<EditText>(R.id.change_password_new_password).error =
                                    errorMessage
                                requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).error =
                                    errorMessage
                            }
                        }
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
                activity?.runOnUiThread {
                    Toast.makeText(
                        context,
                        getText(R.string.settings_list_change_password_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs after both the parsed and the failed path, so the buttons come back
                // whatever the body held.
                activity?.runOnUiThread { enableButtons() }
            }
            // Returns here so the fallback below, meant for an absent error body, is not also run.
            return
        }
        activity?.runOnUiThread {
            Toast.makeText(
                context,
                getText(R.string.settings_list_change_password_error_message),
                Toast.LENGTH_SHORT
            ).show()
            enableButtons()
        }
    }

    /**
     * Can be called from the background thread, since everything it does is posted to the UI
     * thread.
     */
    private fun showChangePasswordFailed() {
        activity?.runOnUiThread {
            Toast.makeText(
                context,
                getText(R.string.settings_list_change_password_error_message),
                Toast.LENGTH_SHORT
            ).show()
            enableButtons()
        }
    }

    /**
     * Cleaning the form, re-enable buttons, clear the
     * change password text fields and hide the keyboard
     */
    private fun cleanForm() {
        // Runs only on the UI thread after a successful change. It re-enables the buttons, clears
        // errors and text, and hides the keyboard.
        enableButtons()
        cleanErrors()
        requireView().findViewById<EditText>(R.id.change_password_current_password).text.clear()
        requireView().findViewById<EditText>(R.id.change_password_new_password).text.clear()
        requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).text.clear()
        activity?.let { hideKeyboard(it) }
    }

    /**
     * Clickability is toggled rather than enabled state, so the buttons look the same while taps
     * are ignored.
     */
    private fun enableButtons() {
        requireView().findViewById<Button>(R.id.btn_change_password_save_password).apply {
            isClickable = true
        }
        requireView().findViewById<Button>(R.id.btn_change_password_forgot_password).apply {
            isClickable = true
        }
    }

    private fun disableButtons() {
        requireView().findViewById<Button>(R.id.btn_change_password_save_password).apply {
            isClickable = false
        }
        requireView().findViewById<Button>(R.id.btn_change_password_forgot_password).apply {
            isClickable = false
        }
    }


    /**
     * Setting error to null removes both the error message and the error icon from each field.
     */
    private fun cleanErrors() {
        requireView().findViewById<EditText>(R.id.change_password_current_password).error = null
        requireView().findViewById<EditText>(R.id.change_password_new_password).error = null
        requireView().findViewById<EditText>(R.id.change_password_new_password_confirm).error = null
    }

    /**
     * Returns a fixed label naming this screen for the ZoopixFragment contract.
     */
    override fun getContentName(): String {
        return "change password"
    }
}
