/*
 * Lets the user change the pet guardian email on the profile held by the activity-scoped
 * ProfileViewModel. onCreate reads the nav-bar flag and gets the view model; onViewCreated wires
 * the buttons and the email field, then observe() subscribes to the profile and loads it so the
 * field is filled in. Saving validates the text, disables the save button, shows progress and
 * calls MyUserRepository.updatePetGuardianEmail. On success it caches the user, updates the shared
 * profile, leaves the screen and shows the verification dialog; on failure it restores the button.
 * The cancel button and back presses both compare the field with the loaded profile before
 * leaving.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.EmailToVerifySentDialog
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

class EditPetGuardianEmailFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    /**
     * Read from ARG_SHOW_NAV_ON_EXIT; onPause uses it to decide whether to show the bottom
     * navigation again when this screen is left.
     */
    private var showNavBottomOnExit = false

    /**
     * Assigned in onCreate only when an activity is attached, and observe(), hasUnsavedChanges()
     * and the save callbacks all read it. Because it is scoped to the activity, edits to
     * profile.value here are seen by other users of the same view model.
     */
    private lateinit var profileViewModel: ProfileViewModel

    override fun getContentName() = "edit pet guardian email"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments != null)
            // Defaults to false when the key is absent.
            showNavBottomOnExit = arguments?.getBoolean(ARG_SHOW_NAV_ON_EXIT, false) ?: false

        (context as? MainActivity)?.showBottomBar(show = false)

        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_edit_text, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txt_toolbar_title)?.text = getString(R.string.prompt_email)
        requireView().findViewById<Button>(R.id.btn_save_profile)?.setOnClickListener {
            attemptSavePetGuardianEmail()
        }
        requireView().findViewById<ImageButton>(R.id.btn_toolbar_cancel)?.setOnClickListener {
            // Same unsaved-changes check as doBack, so the toolbar cancel and the system back
            // press behave alike.
            if (hasUnsavedChanges()) showExitDialog { exit() }
            else exit()
        }
        requireView().findViewById<EditText>(R.id.edit_text)?.hint = getString(R.string.prompt_email)
        requireView().findViewById<EditText>(R.id.edit_text)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS

        observe()
    }

    override fun onResume() {
        super.onResume()

        (activity as? MainActivity)?.let {
            it.setShowNavBottom(false)
            it.showBottomBar(show = false)
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            SystemUtils.hideKeyboard(it)
        }

        // Without the flag the bottom bar stays hidden after this screen is left.
        if (showNavBottomOnExit) {
            (activity as? MainActivity)?.let {
                it.setShowNavBottom(true)
                it.showBottomBar(show = true)
            }
        }
    }

    fun observe() {
        // The observer is bound to the view's lifecycle, not the fragment's, so it stops when the
        // view is destroyed. Each non-null emission replaces the text in the field.
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer<Profile> { profile ->
            if (profile != null) {
                requireView().findViewById<EditText>(R.id.edit_text)?.setText(profile.petGuardianEmail)
            }
        })

        // Called after the observer is registered, so the loaded profile reaches the field.
        profileViewModel.loadMyProfile()
    }

    /**
     * Attempts to save the pet guardian email.
     */
    private fun attemptSavePetGuardianEmail() {
        (context as? AppCompatActivity)?.let { activity ->
            SystemUtils.hideKeyboard(activity)

            // Reset errors.
            requireView().findViewById<EditText>(R.id.edit_text).error = null

            // Disable the save button while verification is in progress
            requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = false
            requireView().findViewById<Button>(R.id.btn_save_profile).setTextColor(
                    ContextCompat.getColor(activity, R.color.gray))

            // Store values at the time of the save attempt.
            val petGuardianEmail = requireView().findViewById<EditText>(R.id.edit_text).text.toString()

            // Validation fills in an error and the view to focus; cancel decides whether the
            // request is sent at all.
            var cancel = false
            var focusView: View? = null

            // Check if the email matches to validation
            if (TextUtils.isEmpty(petGuardianEmail)) {
                requireView().findViewById<EditText>(R.id.edit_text).error =
                        getString(R.string.error_field_required)
                focusView = requireView().findViewById<EditText>(R.id.edit_text)
                cancel = true
            } else if (!ValidationUtils.isEmailValid(petGuardianEmail)) {
                requireView().findViewById<EditText>(R.id.edit_text).error =
                        getString(R.string.error_invalid_email)
                focusView = requireView().findViewById<EditText>(R.id.edit_text)
                cancel = true
            }

            // Check for errors. Cursor focus to the first field with an error.
            if (cancel) {
                focusView?.requestFocus()

                // Reactivate the save button if there was any error
                requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_save_profile).setTextColor(
                        ContextCompat.getColor(activity, R.color.primary))
            } else {
                // Show a progress spinner, and kick off a background task.
                showProgress(true)

                // The first lambda gets the server response, checked with isSuccessful and body().
                // The second gets an error object whose message may be null.
                MyUserRepository.updatePetGuardianEmail(activity, petGuardianEmail, {
                    if (it.isSuccessful) {
                        val user = it.body()?.user
                        // With no user in the body, nothing is cached and the shared profile is
                        // unchanged, but the dialog is still shown.
                        if (user != null) {
                            UserUtils.saveUser(activity, user)

                            // The profile fields are changed in place and no new value is posted,
                            // so observers are not re-notified. hasUnsavedChanges() will now
                            // compare the field against the new email. A changed address is marked
                            // unverified.
                            profileViewModel.profile.value?.petGuardianEmail = petGuardianEmail
                            profileViewModel.profile.value?.isEmailVerified = false
                        }

                        val dialog = EmailToVerifySentDialog()
                        val args = Bundle()
                        // Passes ChangeEmail = false to the verification dialog.
                        args!!.putBoolean("ChangeEmail", false)
                        dialog!!.setArguments(args)
                        if (fragmentManager != null) {
                            // Leaves the screen before the dialog is shown on the same fragment
                            // manager.
                            exit()
                            dialog.show(fragmentManager!!, "email sent")
                        }
                    } else {
                        // A non-successful response shows no message; only the progress UI and the
                        // save button are restored.
                        showProgress(false)

                        // Reactivate the save button if there was any error
                        requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                        requireView().findViewById<Button>(R.id.btn_save_profile).setTextColor(
                                ContextCompat.getColor(activity, R.color.primary))
                    }
                }, {
                    // The progress UI and save button are always restored; the error dialog is
                    // shown only when the failure carries a message.
                    var message = it.message
                    if (message != null) {
                        val title = getString(R.string.validation_error)
                        showErrorDialog(title, message)
                    }

                    showProgress(false)
                    // Reactivate the save button if there was any error
                    requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_save_profile).setTextColor(
                            ContextCompat.getColor(activity, R.color.primary))
                })
            }
        }
    }


    /**
     * Hides the keyboard and leaves the screen.
     */
    internal fun exit() {
        // Closes the keyboard before navigating away.
        activity?.let { it1 -> it1.hideKeyboard() }
        // Calls the base doBack explicitly. This class's own doBack override would run the
        // unsaved-changes check again and call exit() once more.
        super<ZoopixFragment>.doBack()
    }

    /**
     * Shows or hides the progress UI.
     */
    override fun showProgress(show: Boolean) {
        // Platform short animation duration, used for the alpha fade.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Visibility is set at once, and the listener sets it again when the fade ends.
        requireView().findViewById<ProgressBar>(R.id.update_progress).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.update_progress).animate().setDuration(shortAnimTime)
                .alpha(if (show) 1.0f else 0.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Uses the nullable view, so an animation that ends after the view is
                        // destroyed does nothing.
                        view?.findViewById<ProgressBar>(R.id.update_progress)?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Check if there is any changes that was not saved
     *
     * @return true if any change was not save
     */
    internal fun hasUnsavedChanges(): Boolean {
        val emailChanged = requireView().findViewById<EditText>(R.id.edit_text)?.text.toString()

        // Returns false while no profile is loaded, so leaving before the load finishes never asks
        // for confirmation.
        profileViewModel.profile.value?.let {
            return itemHasChanges(it.petGuardianEmail, emailChanged)
        }

        return false
    }

    /**
     * Called through MainActivity.OnBackPressedListener for system back presses.
     */
    override fun doBack() {
        if (hasUnsavedChanges())
            showExitDialog {
                exit()
            }
        else
            exit()
    }

    private fun itemHasChanges(original: String?, edited: String?) = when (original) {
        null -> edited?.isNotBlank() ?: false
        else -> original != edited
    }

    companion object {
        const val ARG_SHOW_NAV_ON_EXIT = "show nav on exit"

        /**
         * Sets no arguments, so instances made here keep showNavBottomOnExit false.
         */
        @JvmStatic
        fun newInstance() = EditPetGuardianEmailFragment()
    }
}
