/*
 * Lets the user edit a business profile (name, username, description, URL, email, phone and
 * avatar) and save it. The form is filled by observing the `profile` of an activity-scoped
 * ProfileViewModel. That same value is the baseline that hasUnsavedChanges compares the fields
 * against. Saving validates the fields, then calls MyPetsRepository.updateBusinessProfile on a
 * background thread and posts the returned profile back into the view model, which refills the
 * form. A new avatar arrives through onActivityResult and cropImage, and its path is kept with
 * UserUtils.saveLastPicturePath until a save reads it or an exit or discard clears it. The bottom
 * bar is hidden on create and resume, and shown again on exit or pause depending on
 * showNavBottomOnExit and callingSubFragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Also acts as MainActivity's back-press listener, so back presses run through doBack and get the
 * same unsaved-changes check as the toolbar cancel button.
 */
class EditBusinessProfileFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    companion object {
        /**
         * Optional argument read in onViewCreated. When true, the bottom bar is shown again on
         * exit and on onPause.
         */
        const val ARG_SHOW_NAV_ON_EXIT = "show nav on exit"

        @JvmStatic
        fun newInstance(): EditBusinessProfileFragment {
            return EditBusinessProfileFragment()
        }

    }

    /**
     * Copied from the arguments in onViewCreated. It stays false when no arguments are set, which
     * is the case for newInstance.
     */
    private var showNavBottomOnExit = false
    /**
     * Becomes true only after a successful crop in onActivityResult. It is cleared by a successful
     * save or by choosing discard in showSaveDialog. It makes hasUnsavedChanges report a change
     * even when every text field still matches the profile.
     */
    var avatarChanged = false

    /**
     * Set before leaving for the about-us screen so the next onPause keeps the bottom bar hidden.
     * That onPause then resets it to false, even if the dialog never navigated.
     */
    var callingSubFragment = false

    /**
     * Scoped to the activity in onCreate, so the profile it holds is shared with the activity's
     * other fragments.
     */
    lateinit var profileViewModel: ProfileViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the bottom bar as soon as the fragment is created, before its view exists.
        val mainActivity = context as? MainActivity
        mainActivity?.showBottomBar(false)

        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun getContentName() = "edit business profile"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_edit_business_profile, container, false)

    /**
     * Medium avatar URL from the last observed profile. It is used to reload the original avatar
     * when edits are discarded. It stays empty until a profile with a medium avatar arrives.
     */
    var avatarURL = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { args ->
            showNavBottomOnExit = args.getBoolean(ARG_SHOW_NAV_ON_EXIT, false)
        }

        view.findViewById<TextView>(R.id.txt_toolbar_title).text = getString(R.string.settings_list_profile_edit_profile)
        // On a successful save, onDone is exit, so the screen closes. On failure the fragment
        // stays open with the button enabled again.
        view.findViewById<Button>(R.id.btn_save_profile).setOnClickListener {
            attemptSaveBusinessProfile(onDone = { exit() })
        }

        val descHintText = getString(R.string.add_a_short_description)
        // Colours the whole description hint with the primary colour. If context is null, the hint
        // is set without colour.
        val descHintTextColor = SpannableString(descHintText);
        context?.let {
            descHintTextColor.setSpan(ForegroundColorSpan(ContextCompat.getColor(it, R.color.primary)), 0, descHintText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.findViewById<EditText>(R.id.edit_biz_desc).hint = descHintTextColor;
        view.findViewById<ImageButton>(R.id.btn_toolbar_cancel).setOnClickListener {
            // Unsaved edits need confirmation. On confirm, the original avatar is reloaded so a
            // cropped preview is not left behind, then the fragment exits and logs the cancel
            // event.
            if (hasUnsavedChanges()) {
                showExitDialog {
                    context?.let {
                        ImageUtils.loadAvatar(it, avatarURL, view.findViewById<ImageView>(R.id.img_avatar))
                        exit()
                        AnalyticsUtils.trackCustomEvent("edit_profile_cancelled")
                    }
                }
            } else {
                exit()
            }
        }

        (context as? AppCompatActivity)?.let { appCompatActivity ->
            view.findViewById<Button>(R.id.btn_edit_about_us).setOnClickListener {
                // Set before the dialog is shown, so it is already true when the about-us screen
                // pauses this fragment.
                callingSubFragment = true
                showSaveDialog {
                    NavigatorUtils.navigateToEditAboutUs(appCompatActivity)
                }
            }

            view.findViewById<ImageView>(R.id.img_avatar).setOnClickListener {
                // Passes this fragment so the picture results can reach onActivityResult here.
                SelectPictureUtil.showUploadAvatarDialog(appCompatActivity, this)
            }
        }

        // Called after the listeners are set up. It starts observing and loading, so the form
        // fills in asynchronously.
        observe()
    }

    override fun onPause() {
        super.onPause()
        activity?.let { SystemUtils.hideKeyboard(it) }

        (activity as? MainActivity)?.let {
            // The bar is restored only when leaving for good. When a sub-screen caused the pause,
            // the flag is used up here instead and the bar stays hidden.
            if (showNavBottomOnExit && !callingSubFragment) {
                it.setShowNavBottom(true)
                it.showBottomBar(true)
            } else if (callingSubFragment) {
                callingSubFragment = false
            }
        }
    }

    fun observe() {
        // Tied to the view's lifecycle, so the observer is removed when the view is destroyed and
        // re-added on the next onViewCreated.
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer<Profile> { data ->
            data?.let {
                context?.let { context ->
                    // The form is only filled in while a pet is selected
                    val currentPetID = UserUtils.getCurrentPet(context)?.id ?: return@Observer
                    // The image loads only when both the avatar and its medium URL exist.
                    // Otherwise the grey placeholder drawable is shown and avatarURL keeps its old
                    // value.
                    if (data.avatar != null && data.avatar!!.medium != null) {
                        avatarURL = data.avatar!!.medium!!
                        ImageUtils.loadAvatarWithThumb(context, data.avatar, view?.findViewById<ImageView>(R.id.img_avatar))
                    } else {
                        view?.findViewById<ImageView>(R.id.img_avatar)?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_avatar_profile_lightgrey))
                    }

                    view?.let { view ->
                        view.findViewById<EditText>(R.id.edit_biz_name).setText(data.name)
                        // Each emission overwrites the fields. After a save posts the returned
                        // profile, the form shows the saved values and the baseline matches again.
                        view.findViewById<EditText>(R.id.edit_biz_username).setText(data.username)
                        view.findViewById<EditText>(R.id.edit_biz_desc).setText(data.businessDescription)
                        view.findViewById<EditText>(R.id.edit_biz_url).setText(data.businessURL)
                        view.findViewById<EditText>(R.id.edit_biz_email).setText(data.businessEmail)
                        view.findViewById<EditText>(R.id.edit_biz_phone).setText(data.businessPhoneNumber)
                    }
                }
            }
        })

        // Starts the fetch. The result reaches the form only through the observer above.
        profileViewModel.loadMyProfile()
    }

    /**
     * Runs callback at once when nothing changed. Otherwise the user chooses between saving, where
     * callback runs only after a successful save, and discarding, which resets the avatar state,
     * clears the stored picture path and reloads the original avatar before callback. Nothing runs
     * when context is null.
     */
    fun showSaveDialog(callback: () -> Unit) {
        context?.let { context ->
            if (hasUnsavedChanges()) {
                showSaveProfileDialog({
                    attemptSaveBusinessProfile(onDone = callback)
                }, {
                    avatarChanged = false
                    UserUtils.saveLastPicturePath(context, null)
                    ImageUtils.loadAvatar(context, avatarURL, view?.findViewById<ImageView>(R.id.img_avatar))
                    callback()
                }
                )
            } else {
                callback()
            }
        }
    }

    /**
     * Restores the bar if requested, hides the keyboard and clears the stored picture path so a
     * later save does not upload a stale crop. It then calls the base doBack directly, which skips
     * this class's own unsaved-changes check.
     */
    fun exit() {
        if (showNavBottomOnExit) {
            (activity as? MainActivity)?.let {
                it.showBottomBar(true)
            }
        }

        activity?.let {
            it.hideKeyboard()
        }

        context?.let {
            UserUtils.saveLastPicturePath(it, null)
        }
        super.doBack()
    }

    fun attemptSaveBusinessProfile(onDone: () -> Unit) {
        // Needs an AppCompatActivity context. Otherwise it returns before disabling the button or
        // validating anything.
        val context = context as? AppCompatActivity ?: return
        SystemUtils.hideKeyboard(context)

        // Disabled while saving to block repeated submits. It is enabled again whenever the save
        // does not go through.
        val saveProfileButton = view?.findViewById<Button>(R.id.btn_save_profile)!!
        saveProfileButton.isEnabled = false

        // Clears the errors from any earlier attempt so only the current problems are shown.
        view?.findViewById<EditText>(R.id.edit_biz_name)?.error = null
        view?.findViewById<EditText>(R.id.edit_biz_username)?.error = null
        view?.findViewById<EditText>(R.id.edit_biz_email)?.error = null

        val name = view?.findViewById<EditText>(R.id.edit_biz_name)?.text.toString()
        val username = view?.findViewById<EditText>(R.id.edit_biz_username)?.text.toString()
        val descrioption = view?.findViewById<EditText>(R.id.edit_biz_desc)?.text.toString()
        val url = view?.findViewById<EditText>(R.id.edit_biz_url)?.text.toString()
        val email = view?.findViewById<EditText>(R.id.edit_biz_email)?.text.toString()
        val phone = view?.findViewById<EditText>(R.id.edit_biz_phone)?.text.toString()

        // All checks run and every error is shown. Each failing check overwrites focusView, so
        // focus goes to the last invalid field: email over username over name.
        var focusView: View? = null
        var cancel = false

        if (name.isBlank()) {
            view?.findViewById<EditText>(R.id.edit_biz_name)?.error = getString(R.string.error_field_required)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_name)
            cancel = true
        }

        // Username rules are chained, so only the first failure is reported: empty, then the start
        // rule, then length, then validity. A whitespace-only username passes the empty check,
        // unlike the blank check used for name.
        if (username.isEmpty()) {
            view?.findViewById<EditText>(R.id.edit_biz_username)?.error = getString(R.string.error_field_required)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_username)
            cancel = true
        } else if (!ValidationUtils.startsWithTwoLetters(username)) {
            view?.findViewById<EditText>(R.id.edit_biz_username)!!.error = getString(R.string.error_invalid_username_start)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_username)
            cancel = true
        } else if (!ValidationUtils.isUsernameLengthValid(username)) {
            view?.findViewById<EditText>(R.id.edit_biz_username)!!.error = getString(R.string.error_invalid_username_length)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_username)
            cancel = true
        } else if (!ValidationUtils.isUsernameValid(username)) {
            view?.findViewById<EditText>(R.id.edit_biz_username)!!.error = getString(R.string.error_invalid_username)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_username)
            cancel = true
        }

        // Email is optional. A blank email skips validation entirely.
        if (!email.isBlank() && !ValidationUtils.isEmailValid(email)) {
            view?.findViewById<EditText>(R.id.edit_biz_email)!!.error = getString(R.string.error_invalid_email)
            focusView = view?.findViewById<EditText>(R.id.edit_biz_email)
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
            saveProfileButton.isEnabled = true
        } else {
            showProgress(true)
            // A current pet and a loaded profile are both needed. If either is missing, the
            // failure is logged and a generic error is shown.
            val currentPetID = UserUtils.getCurrentPet(context)?.id
            if (currentPetID != null && profileViewModel.profile.value != null) {
                // Image scaling and the request run off the main thread. Each callback switches
                // back with uiThread before touching views.
                doAsync {
                    val imageUri =
                        if (UserUtils.getLastPicturePath(context) != null) {
                            ImageUtils.getScaledAvatarImageUriFromPath(context, UserUtils.getLastPicturePath(context)!!)
                        } else {
                            null
                        }
                    MyPetsRepository.updateBusinessProfile(
                        context,
                        currentPetID,
                        imageUri,
                        name,
                        username,
                        descrioption,
                        url,
                        email,
                        phone, { response ->
                        uiThread {
                            // On success the avatar flag is cleared and the returned profile is
                            // posted, which refills the form and becomes the new baseline.
                            // Progress is not hidden here; onDone is expected to leave the screen.
                            if (response.isSuccessful) {
                                avatarChanged = false
                                profileViewModel.profile.postValue(response.body()?.profile)
                                onDone()
                            } else {
                                showErrorDialog(getString(R.string.error), getString(R.string.error_unexpected))
                                showProgress(false)
                                view?.findViewById<Button>(R.id.btn_save_profile)?.isEnabled = true
                            }
                        }

                    }, { error ->
                        val message = error.message
                        uiThread {
                            showErrorDialog(getString(R.string.validation_error), message ?: getString(R.string.error_unexpected))
                            showProgress(false)
                            view?.findViewById<Button>(R.id.btn_save_profile)?.isEnabled = true
                        }
                    })
                }
            } else {
                // Timber.wtf is called only when a tree is planted.
                if (Timber.treeCount() > 0) Timber.wtf(this::class.java.getName() + " - currentPetId null when saving profile")
                showErrorDialog(getString(R.string.error), getString(R.string.error_unexpected))
                showProgress(false)
                saveProfileButton.isEnabled = true
            }

        }
    }

    /**
     * Runs again on every return, for example back from the about-us screen, so the bar is hidden
     * once more.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.let {
            it.setShowNavBottom(false)
            it.showBottomBar(false)
        }
    }

    /**
     * Reads the current field texts and compares each with the loaded profile. It returns false
     * whenever no profile is loaded yet, even if avatarChanged is true.
     */
    fun hasUnsavedChanges(): Boolean {
        val name = view?.findViewById<EditText>(R.id.edit_biz_name)?.text.toString()
        val username = view?.findViewById<EditText>(R.id.edit_biz_username)?.text.toString()
        val descrioption = view?.findViewById<EditText>(R.id.edit_biz_desc)?.text.toString()
        val url = view?.findViewById<EditText>(R.id.edit_biz_url)?.text.toString()
        val email = view?.findViewById<EditText>(R.id.edit_biz_email)?.text.toString()
        val phone = view?.findViewById<EditText>(R.id.edit_biz_phone)?.text.toString()

        profileViewModel.profile.value?.let { profile ->
            return (itemHasChanges(profile.name, name) || itemHasChanges(profile.username, username)
                    || itemHasChanges(profile.businessDescription, descrioption) || itemHasChanges(profile.businessURL, url)
                    || itemHasChanges(profile.businessEmail, email) || itemHasChanges(profile.businessPhoneNumber, phone) || avatarChanged)
        }
        return false
    }

    /**
     * Handles back presses the same way as the toolbar cancel button.
     */
    override fun doBack() {
        if (hasUnsavedChanges()) {
            showExitDialog {
                context?.let {
                    ImageUtils.loadAvatar(it, avatarURL, view?.findViewById<ImageView>(R.id.img_avatar))
                    exit()
                    AnalyticsUtils.trackCustomEvent("edit_profile_cancelled")
                }
            }
        } else {
            exit()
        }
    }

    // A missing original value only counts as changed when the edited text isn't blank
    private fun itemHasChanges(original: String?, edited: String?): Boolean = original?.let { it != edited } ?: (edited != null && !edited.isBlank())

    /**
     * Only RESULT_OK and the crop error code are handled. Request code 0 takes the URI from the
     * result intent, and 1 builds a file URI from SelectPictureUtil.currentPhotoPath. Both go to
     * cropImage, whose output comes back here under the crop request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // The cropped file's path is stored for the next save to scale and upload. The
                    // preview is shown locally as a circle crop.
                    val result = CropImage.getActivityResult(data);
                    val imageUri = result.uri

                    context?.let {
                        UserUtils.saveLastPicturePath(it, imageUri.path)
                    }
                    avatarChanged = true
                    Glide.with(this).load(imageUri).apply(RequestOptions.circleCropTransform())
                            .into(view!!.findViewById<ImageView>(R.id.img_avatar));
                }
                // Nothing happens when the intent or its data URI is null.
                0 -> {
                    if (data != null) {
                        data.data?.let { cropImage(it) }
                    }
                }
                1 -> {
                    val uri = Uri.parse("file://" + SelectPictureUtil.currentPhotoPath);
                    cropImage(uri)
                }
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // The crop error is logged only when a Timber tree is planted.
            val result = CropImage.getActivityResult(data);
            if (Timber.treeCount() > 0)
                Timber.e(result.getError(), "crop error " + result.getError().message);
        }
    }

    /**
     * Uses an oval crop with a fixed aspect ratio and no guidelines. The crop is started on the
     * host activity, and its result is handled under CROP_IMAGE_ACTIVITY_REQUEST_CODE. Nothing
     * starts when the activity is null.
     */
    private fun cropImage(uri: Uri) {
        activity?.let {
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setFixAspectRatio(true)
                    .start(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // currentPhotoPath is shared static state, so it is cleared when this fragment goes away,
        // but kept while the activity is being recreated.
        if (isRemoving || activity?.isFinishing == true) SelectPictureUtil.currentPhotoPath = null
    }
}
