/*
 * Runs the sign-up step where the user gives a pet a username and an avatar, checks the username
 * against the server while it is typed, and then saves the whole pet profile. It shares an
 * activity-scoped AddPetViewModel with the other sign-up steps: name, type, breed and rescue flag
 * come from there, and this screen adds username and photoPath. A picture comes from the selection
 * dialog into onActivityResult, is passed through cropImage, and its cropped path is stored both
 * in the view model and as the last picture path that the save later uploads. Username checks run
 * on background threads, and validationCount lets only the newest response change the labels.
 * Submitting calls showProgress to lock the form, saves in the background and either navigates on
 * or unlocks the form and shows the error.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.ValidationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AddPetViewModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

import java.io.IOException

class CreatePetProfileFragment : ZoopixFragment() {

    /**
     * Set in onCreate and read from onViewCreated onward, so it has to be assigned before the view
     * is built.
     */
    lateinit var viewModel: AddPetViewModel

    /**
     * Number of the newest username check. Typing "ab" starts checks 1 and 2; if check 1 answers
     * after check 2 has started, the counter is already 2, so check 1's answer is dropped.
     */
    private var validationCount = 0

    /**
     * The view test stops a late answer from calling requireView after the view is gone, because
     * requireView would throw at that point.
     */
    private fun isCurrentValidation(request: Int): Boolean {
        return view != null && request == validationCount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoping the view model to the activity gives every fragment of the flow the same
            // instance, so earlier steps' values are visible here.
            viewModel = ViewModelProviders.of(it).get(AddPetViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_pet_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add picture
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                activity?.let {
                    // analytics
                    AnalyticsUtils.trackCustomEvent("tap on add picture text")

                    // show upload avatar dialog
                    SelectPictureUtil.showUploadAvatarDialog(it)
                }
            }
        }
        val textAddAPicture = resources.getString(R.string.add_a_picture)
        val add = SpannableString(textAddAPicture)
        // Only characters 0 to 2 of the string become the tappable link; the rest of the text
        // stays plain.
        add.setSpan(clickableSpan, 0, 3, 0)
        requireView().findViewById<TextView>(R.id.txt_add_a_picture).setText(add, TextView.BufferType.SPANNABLE)
        // A ClickableSpan gets taps only with LinkMovementMethod; showProgress swaps this out to
        // turn the link off while saving.
        requireView().findViewById<TextView>(R.id.txt_add_a_picture).movementMethod = LinkMovementMethod()

        // add picture image
        requireView().findViewById<ImageView>(R.id.img_add_picture).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        activity?.let {
                            // analytics
                            AnalyticsUtils.trackCustomEvent("tap on add picture button")

                            // show upload avatar dialog
                            SelectPictureUtil.showUploadAvatarDialog(it)
                        }
                    }
                }
        )

        // entered username
        viewModel.username.value?.let {
            // Restores the username that the back button stored, so returning to this step keeps
            // the typed text.
            requireView().findViewById<EditText>(R.id.edit_username).setText(it)
        }

        // mandatory username message
        val usernameHint = getString(R.string.enter_zoopix_username)
        val modifyUsernameHint = SpannableString(usernameHint)
        // Colours only the last character of the hint red. For a 20-character hint the span covers
        // index 19 up to 20.
        modifyUsernameHint.setSpan(ForegroundColorSpan(Color.RED), usernameHint.length - 1, usernameHint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<EditText>(R.id.edit_username).hint = modifyUsernameHint

        // avatar
        viewModel.photoPath.value?.let {
            // Re-saving the restored path keeps the stored last picture path in step with the view
            // model, because the save reads that stored value.
            context?.let { context ->
                // store the last picture path
                UserUtils.saveLastPicturePath(context, it)
            }
            // Shows the already chosen avatar again when the view is rebuilt, cropped to a circle.
            Glide.with(this)
                    .load(it)
                    .apply(RequestOptions.circleCropTransform())
                    .into(requireView().findViewById<ImageView>(R.id.img_add_picture))
        }

        // username validator
        requireView().findViewById<EditText>(R.id.edit_username)?.addTextChangedListener(object : TextWatcher {
            // Runs after every edit. It shows the spinner and hides the previous result before the
            // new check starts.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                context?.let { context ->
                    requireView().findViewById<ProgressBar>(R.id.validation_progress)?.visible()
                    requireView().findViewById<ImageView>(R.id.img_checkmark)?.invisible()
                    requireView().findViewById<TextView>(R.id.txt_username_valid)?.invisible()
                    requireView().findViewById<ImageView>(R.id.img_error)?.invisible()

                    // Every keystroke starts its own background validation. Only the latest
                    // request may update the labels.
                    val request = ++validationCount
                    // The check runs on a background thread, and each uiThread block posts its
                    // view changes back to the main thread.
                    doAsync {
                        ValidationRepository.validatePet(context, username = s.toString(), onSuccess = { response ->

                            AnalyticsUtils.trackAddProfile(false)

                            // display server response
                            response?.let {
                                // For a successful status the body carries the form result. Any
                                // other status goes to the error-body branch below.
                                if (it.isSuccessful) {
                                    it.body()?.let { petValidationResponse ->
                                        uiThread {
                                            // Stale answers return before any view is touched, so
                                            // an older, slower check cannot overwrite the newer
                                            // result.
                                            if (!isCurrentValidation(request)) return@uiThread
                                            requireView().findViewById<ProgressBar>(R.id.validation_progress)?.invisible()

                                            // set the server message
                                            if (petValidationResponse.isFormValid) {
                                                requireView().findViewById<TextView>(R.id.txt_username_error)?.gone()
                                                requireView().findViewById<ImageView>(R.id.img_checkmark)?.visible()
                                                requireView().findViewById<TextView>(R.id.txt_username_valid)?.visible()
                                            } else {
                                                if (petValidationResponse.username != null && !petValidationResponse.username!!.isValid) {
                                                    // Joins every error text, each followed by " \n".
                                                    // Then it cuts at the last newline: ["short",
                                                    // "taken"] becomes "short \ntaken \n", and that
                                                    // becomes "short \ntaken ".
                                                    var error = ""
                                                    petValidationResponse.username?.errors?.forEach {
                                                        error += "$it \n"
                                                    }
                                                    error = error.substringBeforeLast("\n")

                                                    // show server error
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)?.text = error
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)?.visible()
                                                    requireView().findViewById<ImageView>(R.id.img_error)?.visible()
                                                    requireView().findViewById<TextView>(R.id.txt_username_valid)?.invisible()
                                                    requireView().findViewById<ImageView>(R.id.img_checkmark)?.invisible()
                                                } else {
                                                    // The form is invalid but not because of the
                                                    // username, so the error label is cleared and the
                                                    // checkmark stays hidden.
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)?.gone()
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The spinner is hidden before parsing, so it goes away even
                                    // when the error body gives no message.
                                    uiThread {
                                        if (isCurrentValidation(request)) requireView().findViewById<ProgressBar>(R.id.validation_progress)?.invisible()
                                    }
                                    try {
                                        // The error body is read as a string here, still off the
                                        // main thread, and then parsed as JSON.
                                        val errorBodyString = it.errorBody()?.string()
                                        // A body that cannot be parsed as an ErrorResponse throws
                                        // and ends in the catch block below, which shows the
                                        // generic error dialog.
                                        val errorResponse = GsonBuilder().setPrettyPrinting().create()
                                                .fromJson(errorBodyString, ErrorResponse::class.java)
                                        errorResponse.error?.let { apiError ->
                                            apiError.message?.let { message ->
                                                uiThread {
                                                    if (!isCurrentValidation(request)) return@uiThread
                                                    // show server error
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)?.text = message
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)?.visible()
                                                    requireView().findViewById<ImageView>(R.id.img_error)?.visible()
                                                    requireView().findViewById<TextView>(R.id.txt_username_valid)?.invisible()
                                                    requireView().findViewById<ImageView>(R.id.img_checkmark)?.invisible()
                                                    requireView().findViewById<ProgressBar>(R.id.validation_progress)?.invisible()
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // The dialog appears only for the current check, so a
                                        // burst of failing old requests cannot stack dialogs.
                                        Timber.e("CreatePetProfileFragment - validatePet(). Could not parse error response")
                                        uiThread {
                                            if (!isCurrentValidation(request)) return@uiThread
                                            showErrorDialog(
                                                    getString(R.string.error),
                                                    getString(R.string.error_unexpected))
                                        }
                                    }
                                }
                            }
                        }, onFailure = { error ->

                            // hide progress
                            uiThread {
                                // onFailure means the call itself failed and no response arrived.
                                // The spinner is hidden only for the current check.
                                if (!isCurrentValidation(request)) return@uiThread
                                requireView().findViewById<ProgressBar>(R.id.validation_progress)?.invisible()

                                // failure response
                                error.message.let { message ->

                                    if (error is IOException) {
                                        val errorTitle = getString(R.string.page_load_error_title)
                                        requireView().findViewById<TextView>(R.id.txt_username_error).text = errorTitle
                                        requireView().findViewById<TextView>(R.id.txt_username_error).visible()
                                    } else {
                                        message?.let { errorMessage ->
                                            // show server error
                                            requireView().findViewById<TextView>(R.id.txt_username_error)?.text = errorMessage
                                            requireView().findViewById<TextView>(R.id.txt_username_error)?.visible()
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            }
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        // touching the username field hides the error label
        requireView().findViewById<EditText>(R.id.edit_username).setOnTouchListener(object : View.OnTouchListener {
            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // places the cursor.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // hide error text
                requireView().findViewById<TextView>(R.id.txt_username_error)?.invisible()
                return false
            }
        })

        // btn next
        requireView().findViewById<ConstraintLayout>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {
            // The save itself and all its checks are in attemptSavePetProfile.
            override fun onClick(v: View) {

                // analytics
                AnalyticsUtils.trackCustomEvent("submit pet profile")

                // attempt save the pet profile
                attemptSavePetProfile()
            }
        })

        // btn back
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // analytics
                AnalyticsUtils.trackCustomEvent("back on create pet profile")

                // store data
                viewModel.username.postValue(requireView().findViewById<EditText>(R.id.edit_username).text.toString().trim())

                // back
                activity?.onBackPressed()
            }
        })
    }

    /****************************************************************
     *
     * Photos
     *
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or failed picks are ignored, and the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            // Codes 0 and 1 are the gallery and camera results. The crop code comes from the
            // cropping library, and both picture sources go through the crop step first.
            when (requestCode) {
                // picture picked from the gallery
                0 -> {
                    if (data != null) {
                        // A gallery pick returns its content URI in the intent data. If that URI
                        // is missing, nothing happens.
                        val contentURI = data.data
                        if (contentURI != null) {
                            cropImage(contentURI)
                        }
                    }
                }
                // picture taken with the camera
                1 -> {
                    // A camera result carries no URI, so the file path kept in SelectPictureUtil
                    // is turned into a file URI. onDestroy keeps that path while the activity is
                    // only being recreated.
                    val photoUri = Uri.parse("file://" + SelectPictureUtil.currentPhotoPath)
                    cropImage(photoUri)
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // Reads the cropped image from the result intent. Its file path is what the
                    // rest of the flow stores.
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri

                    // The path is written to the view model for a rebuilt view and to storage for
                    // the save step, which reads only the stored value.
                    context?.let { context ->
                        viewModel.photoPath.postValue(resultUri.path)

                        // store the last picture path
                        UserUtils.saveLastPicturePath(context, resultUri.path)
                    }

                    // Shows the cropped image at once as the circular avatar.
                    Glide.with(this)
                            .load(resultUri)
                            .apply(RequestOptions.circleCropTransform())
                            .into(requireView().findViewById<ImageView>(R.id.img_add_picture))
                }
            }
        }
    }

    /**
     * Opens the cropper with an oval shape and a fixed aspect ratio, without guidelines. It is
     * started through the host activity, and nothing happens when the fragment has no activity.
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

    /****************************************************************
     *
     * Attempt save pet profile
     *
     */
    private fun attemptSavePetProfile() {
        activity?.let {
            // Hides the keyboard so the error label and the spinner are not covered.
            SystemUtils.hideKeyboard(it)
        }

        // Locks the form first. Every path below has to call showProgress(false) again, or the
        // form stays disabled and doBack keeps ignoring back.
        showProgress(true)
        val usernameString : String?
        val username = requireView().findViewById<EditText>(R.id.edit_username)
        usernameString = username.text.toString()
        // Only an empty field is rejected here. Other text is sent as typed, without the trim that
        // the back button applies.
        if (username.text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.txt_username_error).text = getString(R.string.error_field_required)
            requireView().findViewById<TextView>(R.id.txt_username_error).visible()
            showProgress(false)
        } else {

            // kick off a background task to save the pet profile
            doAsync {
                // The activity is captured for the whole task. With no activity the save does not
                // start and the progress stays shown.
                activity?.let { activity ->
                    val lastPicturePath = UserUtils.getLastPicturePath(activity)
                    // Uses the stored last picture path and scales that image. When no picture was
                    // chosen the URI is null.
                    val uri = if (lastPicturePath != null) ImageUtils.getScaledAvatarImageUriFromPath(activity, lastPicturePath) else null
                    // Values missing from the view model are sent as empty strings or false
                    // instead of null.
                    MyPetsRepository.savePetProfile(activity, uri, viewModel.name.value ?: "", usernameString, viewModel.type.value ?: "",
                            viewModel.breed.value ?: "", viewModel.isRescued.value ?: false, { response ->
                        if (response.isSuccessful) {
                            // update UI thread
                            uiThread {
                                showProgress(false)

                                // clear this view model
                                (this@CreatePetProfileFragment.activity as? AppCompatActivity)?.let {
                                    viewModel.clear()
                                    NavigatorUtils.navigateFromCreatePetProfileToSignUpComplete(it)
                                }
                            }
                        } else {
                            // update UI thread
                            uiThread {
                                showProgress(false)
                                // On an unsuccessful status only the generic dialog is shown; the
                                // server's error body is not read here.
                                showErrorDialog(
                                        activity.getString(R.string.error),
                                        activity.getString(R.string.error_unexpected))
                            }
                        }
                    }, { error ->
                        // update UI thread
                        uiThread {
                            // The failure callback unlocks the form before it reports the error.
                            showProgress(false)

                            // failure response
                            error.message.let { message ->

                                if (error is IOException) {
                                    // A connection error shows a dialog and also writes the title
                                    // into the inline label. The label is looked up through the
                                    // activity's view tree.
                                    val errorTitle = activity.getString(R.string.page_load_error_title)
                                    val errorMessage = activity.getString(R.string.page_load_error)
                                    showErrorDialog(errorTitle, errorMessage)
                                    activity.findViewById<TextView>(R.id.txt_username_error)?.text = errorTitle
                                    activity.findViewById<TextView>(R.id.txt_username_error)?.visible()
                                } else {
                                    message?.let { errorMessage ->
                                        // show server error
                                        activity.findViewById<TextView>(R.id.txt_username_error)?.text = errorMessage
                                        activity.findViewById<TextView>(R.id.txt_username_error)?.visible()
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * btn_next is clickable only while showProgress is off, so back presses are ignored for as
     * long as a save is running.
     */
    override fun doBack() {
        // do not go back if the submit is running
        if (requireView().findViewById<ConstraintLayout>(R.id.btn_next).isClickable) {
            super.doBack()
        }
    }

    /**
     * Shows or hides the progress UI and toggles the form controls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        // While shown, the button text is cleared and every input is turned off. Hiding reverses
        // each step and restores the submit text.
        if (show) {
            // hide next text
            requireView().findViewById<TextView>(R.id.txt_next)?.text = ""

            // disable buttons and input
            requireView().findViewById<ConstraintLayout>(R.id.btn_next)?.isClickable = false

            requireView().findViewById<ImageView>(R.id.btn_back)?.isClickable = false

            requireView().findViewById<ImageView>(R.id.img_add_picture)?.isClickable = false

            requireView().findViewById<EditText>(R.id.edit_username)?.isEnabled = false

            // Replacing LinkMovementMethod stops the ClickableSpan from reacting, which turns off
            // the text link as well as the image button.
            requireView().findViewById<TextView>(R.id.txt_add_a_picture)?.movementMethod = ScrollingMovementMethod.getInstance()
        } else {
            // enable buttons and input
            requireView().findViewById<ConstraintLayout>(R.id.btn_next)?.isClickable = true

            requireView().findViewById<ImageView>(R.id.btn_back)?.isClickable = true

            requireView().findViewById<ImageView>(R.id.img_add_picture)?.isClickable = true

            requireView().findViewById<EditText>(R.id.edit_username)?.isEnabled = true

            requireView().findViewById<TextView>(R.id.txt_add_a_picture)?.movementMethod = LinkMovementMethod.getInstance()

            // show next text
            requireView().findViewById<TextView>(R.id.txt_next)?.text = getString(R.string.submit)
        }

        // fade the progress spinner in or out
        requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
        // Visibility is set at once and again when the fade ends. That way a hidden spinner ends
        // up GONE after it has faded to zero alpha.
        requireView().findViewById<ProgressBar>(R.id.progress)?.animate()
                ?.alpha((if (show) 1 else 0).toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The animation can end after the view is destroyed, so this uses the
                        // nullable view instead of requireView.
                        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    override fun onDestroy() {
        // When the fragment is being removed or the activity is finishing, the shared photo path
        // and the stored last picture are cleared so that a later profile does not reuse them. On
        // recreation both are kept for the pending camera or crop result.
        super.onDestroy()

        // reset current photo path, but keep it while the activity is only being recreated
        if (isRemoving || activity?.isFinishing == true) {
            SelectPictureUtil.currentPhotoPath = null
            context?.let { context ->
                UserUtils.saveLastPicturePath(context, null)
            }
        }
    }

    override fun getContentName(): String {
        // Fixed screen name that this fragment returns to its base class.
        return "create_pet_profile"
    }
}
