/*
 * Lets the user edit the pet guardian name stored on their profile. The fragment takes its
 * ProfileViewModel from the hosting activity. observe() fills the text field from the cached
 * profile and starts a profile load. Saving rejects an empty field, locks the save button, shows
 * progress and sends the name through MyUserRepository. On success it stores the returned user,
 * updates the cached profile and leaves; on failure it unlocks the button. The cancel button and
 * back navigation both compare the field with the cached profile and ask for confirmation before
 * leaving if the two differ.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import kotlinx.android.synthetic.main.fragment_edit_text.view.*
import org.jetbrains.anko.textColor

class EditPetGuardianFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    companion object {
        @JvmStatic
        fun newInstance(): EditPetGuardianFragment {
            return EditPetGuardianFragment()
        }
    }

    /**
     * Assigned in onCreate only when an activity is attached; observe() and hasUnsavedChanges()
     * read it unguarded and would throw if it were never set.
     */
    private lateinit var profileViewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (context as? MainActivity)?.showBottomBar(false)

        // Setup view model
        activity?.let {
            // Scoping to the activity means this fragment and any other fragment of the same
            // activity get the same ViewModel instance, so the in-place edit in the success
            // callback changes the profile object they also hold.
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txt_toolbar_title).text = getString(R.string.pet_guardian_label)

        requireView().btn_save_profile.setOnClickListener {
            attemptSavePetGuardianName()
        }

        // Uses the same confirm-or-leave logic as doBack, so the toolbar cancel and the system
        // back button behave alike.
        requireView().btn_toolbar_cancel.setOnClickListener {
            if (hasUnsavedChanges()) {
                showExitDialog { exit() }
            } else {
                exit()
            }
        }

        requireView().edit_text.hint = getString(R.string.prompt_guardian_name)

        // Observers
        observe()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.showNavBottom = false
        (activity as? MainActivity)?.showBottomBar(false)
    }

    override fun onPause() {
        super.onPause()

        activity?.let { SystemUtils.hideKeyboard(it) }
    }

    fun observe() {
        // The owner lambda reads viewLifecycleOwner each time it is asked, so observation stops
        // when this view is destroyed. Every emission rewrites the field, so a profile that
        // arrives after the user starts typing replaces their input.
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            it?.let {
                // Set editext value
                requireView().findViewById<EditText>(R.id.edit_text).setText(it.petGuardian)
            }
        })

        // Called after the observer is registered, so the loaded profile reaches it.
        profileViewModel.loadMyProfile()
    }

    private fun attemptSavePetGuardianName() {
        // Reset errors.
        val ctx = context as AppCompatActivity
        SystemUtils.hideKeyboard(ctx)

        requireView().edit_text.error = null
        // Locking the button before the request blocks a second tap from sending a duplicate
        // update. Every path that does not leave the screen unlocks it again.
        requireView().btn_save_profile.isEnabled = false
        requireView().btn_save_profile.textColor = ContextCompat.getColor(ctx, R.color.gray)

        // Store values at the time of the save attempt.
        val petGuardian = requireView().edit_text.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid name, if the user entered one.
        if (TextUtils.isEmpty(petGuardian)) {
            requireView().edit_text.error = getString(R.string.error_field_required)
            focusView = requireView().edit_text
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt the save and focus the first
            // form field with an error.
            focusView?.requestFocus()
            requireView().btn_save_profile.isEnabled = true
            requireView().btn_save_profile.textColor =
                ContextCompat.getColor(
                    ctx,
                    R.color.primary
                )
        } else {
            // Show a progress spinner and send the new pet guardian name.
            showProgress(true)

            // The callbacks run after the request returns, and by then the view may be gone, which
            // is why the error paths check view before touching it. The success path calls exit()
            // without that check.
            MyUserRepository.updatePetGuardianName(ctx,
                name = petGuardian,
                success = { resp ->
                    if (resp.isSuccessful) {
                        // Set user
                        resp.body()?.user?.let { newUser ->
                            // Save user locally
                            UserUtils.saveUser(ctx, newUser)
                            // The field on the cached profile is changed in place rather than
                            // posted, so observers are not notified, but later reads of
                            // profile.value see the new name.
                            profileViewModel.profile.value?.petGuardian = petGuardian
                        }

                        // Leave this page
                        exit()
                    } else if (view != null) {
                        // Hide the progress spinner and re-enable the save button.
                        showProgress(false)
                        requireView().btn_save_profile.isEnabled = true
                        requireView().btn_save_profile.textColor =
                            ContextCompat.getColor(
                                ctx,
                                R.color.primary
                            )
                    }
                },
                failure = { throwable ->
                    if (view != null) (throwable.message ?: throwable.toString()).let { errorMessage ->
                        // Show error to user
                        val errorTitle = getString(R.string.validation_error)
                        showErrorDialog(errorTitle, errorMessage)

                        // Hide the progress spinner and re-enable the save button.
                        showProgress(false)
                        requireView().btn_save_profile.isEnabled = true
                        requireView().btn_save_profile.textColor =
                            ContextCompat.getColor(
                                ctx,
                                R.color.primary
                            )
                    }
                })
        }
    }

    /**
     * Calls the base doBack directly, because this class's override would run the unsaved-changes
     * check again and reopen the confirmation dialog.
     */
    internal fun exit() {

        activity?.let { hideKeyboard(it) }

        super.doBack()
    }

    /**
     * Visibility is set right away and set again when the alpha animation ends; the animation
     * moves alpha to 1 when showing and to 0 when hiding.
     */
    override fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        requireView().update_progress.visibility = if (show) View.VISIBLE else View.GONE
        requireView().update_progress.animate()
            .setDuration(shortAnimTime)
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Uses a safe call on update_progress because the animation can end after the
                    // layout has changed.
                    requireView().update_progress?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    /**
     * Returns false while the profile is still null, so leaving before the load finishes never
     * prompts.
     */
    internal fun hasUnsavedChanges(): Boolean {

        // Get form data values
        val editedDisplayName = requireView().edit_text.text.toString()

        // Compare local values with backend ones
        profileViewModel.profile.value?.let {
            val displayNameHasChanges = itemHasChanges(it.petGuardian, editedDisplayName)

            // Return a bool
            return displayNameHasChanges
        }

        return false
    }

    override fun doBack() {
        if (hasUnsavedChanges()) {
            showExitDialog { exit() }
        } else {
            exit()
        }
    }

    /**
     * A null original counts as changed only for non-blank input: (null, "  ") gives false and
     * (null, "Ann") gives true. Otherwise the comparison is exact, so ("Ann", "Ann ") gives true.
     */
    private fun itemHasChanges(original: String?, edited: String?): Boolean {
        return if (original == null) {
            edited?.isNotBlank() ?: false
        } else {
            original != edited
        }
    }

    override fun getContentName(): String {
        return "edit pet guardian name"
    }
}
