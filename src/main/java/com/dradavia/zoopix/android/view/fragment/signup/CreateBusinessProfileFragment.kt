/*
 * Collects a business username and an optional round-cropped picture during signup, checks the
 * username against the server as it is typed, and submits the profile. It shares an
 * activity-scoped AddBusinessViewModel with the other signup steps: name, type, description and
 * url are only read here, username and photoPath are restored into the form and written back. Each
 * keystroke increments validationRequestId and starts a background validation, and every UI
 * callback drops replies whose captured id is stale or that arrive after the view is gone. A
 * picture goes from the upload dialog to onActivityResult, then cropImage, then the crop result,
 * which is stored in the view model and as the last picture path. Submitting calls
 * showProgress(true) to lock the controls, saves through MyPetsRepository, then either navigates
 * on or unlocks the controls and reports the error.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity.RESULT_OK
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
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.ValidationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AddBusinessViewModel

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CreateBusinessProfileFragment : ZoopixFragment() {

    /**
     * Set in onCreate only when an activity is attached; because it is lateinit, onViewCreated
     * throws if that did not happen. Scoping it to the activity lets values entered on other
     * signup screens reach this one.
     */
    private lateinit var viewModel: AddBusinessViewModel

    /**
     * Generation counter for username checks. For example, typing "a" then "b" gives ids 1 and 2;
     * if the reply for 1 arrives after 2 was issued, 1 != 2 and that reply is ignored, so only the
     * newest text decides what the UI shows.
     */
    private var validationRequestId = 0

    override fun getContentName() = "create_business_profile"

    /**
     * Back only proceeds while btn_next is clickable. showProgress(true) clears that flag, so back
     * is swallowed while a save is running and works again after showProgress(false).
     */
    override fun doBack() {
        if (this.requireView().findViewById<ConstraintLayout>(R.id.btn_next).isClickable)
            super.doBack()
    }

    /**
     * Gets the view model from the activity rather than the fragment, so its values outlive this
     * fragment while the signup activity lives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders
                    .of(it)
                    .get(AddBusinessViewModel::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // framework adds the returned view itself.
        return inflater.inflate(R.layout.fragment_create_business_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the linked part of the caption opens the same upload dialog as tapping the
        // image. Only the event name sent to analytics differs.
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                activity?.let {
                    AnalyticsUtils.trackCustomEvent("tap on add picture text")
                    SelectPictureUtil.showUploadAvatarDialog(it)
                }
            }
        }

        val text = requireContext().resources.getString(R.string.add_a_business_image)
        val spannableString = SpannableString(text)
        // Makes the first three characters, indices 0 to 2, the link. The string resource must
        // have at least three characters or setSpan throws.
        spannableString.setSpan(clickableSpan, 0, 3, 0)
        requireView().findViewById<TextView>(R.id.txt_add_a_picture).setText(
                spannableString, TextView.BufferType.SPANNABLE
        )
        // Without a LinkMovementMethod the TextView does not route taps to the ClickableSpan.
        // showProgress swaps this out while busy and puts a fresh instance back afterwards.
        requireView().findViewById<TextView>(R.id.txt_add_a_picture).movementMethod = LinkMovementMethod()

        requireView().findViewById<ImageView>(R.id.img_add_picture).setOnClickListener {
            activity?.let {
                AnalyticsUtils.trackCustomEvent("tap on add picture button")
                SelectPictureUtil.showUploadAvatarDialog(it)
            }
        }

        // Restores a username posted by the back button on an earlier visit. This runs before the
        // watcher is attached below, so restoring the text does not trigger a validation request.
        viewModel.username.value?.let {
            val userNameField = requireView().findViewById<EditText>(R.id.edit_username)
            userNameField.setText(it)
        }

        val userNameHint = getString(R.string.enter_zoopix_username)
        val userNameHintSpannable = SpannableString(userNameHint)
        // Colours only the last character of the hint red. For a 10-character hint the span covers
        // [9, 10). This assumes the hint is not empty, since lastIndex would then be -1.
        userNameHintSpannable.setSpan(
                ForegroundColorSpan(Color.RED),
                userNameHint.lastIndex,
                userNameHint.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val userNameField = requireView().findViewById<EditText>(R.id.edit_username)
        userNameField.hint = userNameHintSpannable

        // Copies a restored photo into the saved last-picture path as well, because
        // attemptSaveBusinessProfile reads the picture from UserUtils and not from the view model.
        viewModel.photoPath.value?.let {
            getContext()?.let { context -> UserUtils.saveLastPicturePath(context, it) }
            Glide.with(this).load(it).apply(RequestOptions.circleCropTransform()).into(
                    requireView().findViewById<ImageView>(R.id.img_add_picture)
            )
        }

        val userNameValidationWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            // Runs for every edit. It captures a context and a fresh request id, shows the spinner
            // and hides the earlier verdict until a reply arrives.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // If the fragment is detached, no id is consumed and no request is made.
                val context = getContext() ?: return
                val requestId = ++validationRequestId

                requireView().findViewById<ProgressBar>(R.id.validation_progress)
                        ?.visible()

                requireView().findViewById<ImageView>(R.id.img_checkmark)
                        ?.invisible()
                requireView().findViewById<TextView>(R.id.txt_username_valid)
                        ?.invisible()
                requireView().findViewById<ImageView>(R.id.img_error)
                        ?.invisible()

                // Runs the validation request off the main thread. Every UI change in the
                // callbacks is posted back with uiThread and then checked against the current
                // request id.
                doAsync {
                    ValidationRepository.validateBusiness(

                            context = context,
                            username = s.toString(),

                            onSuccess = { response ->

                                response?.let {
                                    // HTTP success. The body reports form validity and per-field
                                    // errors; a null body only stops the spinner.
                                    if (it.isSuccessful) {
                                        response.body()?.let { body ->
                                            uiThread {
                                                // A reply for older text, or one arriving after the
                                                // view was destroyed, leaves the UI untouched, which
                                                // also keeps requireView from throwing.
                                                if (requestId != validationRequestId || view == null) return@uiThread
                                                requireView().findViewById<ProgressBar>(R.id.validation_progress)
                                                        ?.invisible()

                                                if (body.isFormValid) {
                                                    requireView().findViewById<TextView>(R.id.txt_username_error)
                                                            ?.gone()
                                                    requireView().findViewById<ImageView>(R.id.img_checkmark)
                                                            ?.visible()
                                                    requireView().findViewById<TextView>(R.id.txt_username_valid)
                                                            ?.visible()

                                                } else {
                                                    // Joins the username errors, each followed by " \n",
                                                    // then cuts off the final newline. For ["too short",
                                                    // "taken"] this builds "too short \ntaken \n" and
                                                    // ends as "too short \ntaken ". With no errors the
                                                    // string stays empty.
                                                    if (body.username?.isValid == false) {
                                                        var errorString = ""
                                                        body.username?.errors?.forEach {
                                                            errorString += it + " \n"
                                                        }
                                                        errorString = errorString.substringBeforeLast("\n")

                                                        requireView().findViewById<TextView>(R.id.txt_username_error)
                                                                ?.text = errorString
                                                        requireView().findViewById<TextView>(R.id.txt_username_error)
                                                                ?.visible()
                                                        requireView().findViewById<ImageView>(R.id.img_error)
                                                                ?.visible()
                                                        requireView().findViewById<TextView>(R.id.txt_username_valid)
                                                                ?.invisible()
                                                        requireView().findViewById<ImageView>(R.id.img_checkmark)
                                                                ?.invisible()
                                                    } else {
                                                        // The form failed for some field other than
                                                        // username, so only the username error is hidden.
                                                        // The checkmark stays hidden from onTextChanged.
                                                        requireView().findViewById<TextView>(R.id.txt_username_error)
                                                                .gone()
                                                    }
                                                }

                                            }
                                        } ?: uiThread {
                                            if (requestId != validationRequestId || view == null) return@uiThread
                                            requireView().findViewById<ProgressBar>(R.id.validation_progress)
                                                    ?.invisible()
                                        }

                                    } else {
                                        // Non-2xx reply. The error body is parsed as
                                        // ErrorResponse; malformed JSON becomes null instead of
                                        // throwing, and a missing body also yields null, so that
                                        // case only stops the spinner.
                                        val errorBody = response.errorBody()?.string()
                                        val gson = GsonBuilder().setPrettyPrinting().create()
                                        val errorObj = try {
                                            gson.fromJson(errorBody, ErrorResponse::class.java)
                                        } catch (e: JsonSyntaxException) {
                                            null
                                        }
                                        val errorMsg = errorObj?.error?.message

                                        errorMsg?.let { msg ->
                                            uiThread {
                                                if (requestId != validationRequestId || view == null) return@uiThread
                                                requireView().findViewById<TextView>(R.id.txt_username_error)
                                                        ?.text = msg
                                                requireView().findViewById<TextView>(R.id.txt_username_error)
                                                        ?.visible()
                                                requireView().findViewById<ImageView>(R.id.img_error)
                                                        ?.visible()
                                                requireView().findViewById<TextView>(R.id.txt_username_valid)
                                                        ?.invisible()
                                                requireView().findViewById<ImageView>(R.id.img_checkmark)
                                                        ?.invisible()
                                                requireView().findViewById<ProgressBar>(R.id.validation_progress)
                                                        ?.invisible()
                                            }
                                        } ?: uiThread {
                                            if (requestId != validationRequestId || view == null) return@uiThread
                                            requireView().findViewById<ProgressBar>(R.id.validation_progress)
                                                    ?.invisible()
                                        }
                                    }
                                }
                            },

                            onFailure = { t ->
                                uiThread {
                                    // Transport failure. Gets the same stale-reply guard. An
                                    // IOException shows the generic page-load title, and any other
                                    // error shows its own message if it has one. The error icon is
                                    // not shown on this path.
                                    if (requestId != validationRequestId || view == null) return@uiThread
                                    getContext()?.let { context ->

                                        requireView().findViewById<ProgressBar>(R.id.validation_progress)
                                                ?.invisible()

                                        if (t is IOException) {
                                            val errorText = context.getString(R.string.page_load_error_title)
                                            requireView().findViewById<TextView>(R.id.txt_username_error)?.text = errorText
                                            requireView().findViewById<TextView>(R.id.txt_username_error)?.visible()

                                        } else {
                                            t.message?.let { errorMsg ->
                                                requireView().findViewById<TextView>(R.id.txt_username_error)?.text = errorMsg
                                                requireView().findViewById<TextView>(R.id.txt_username_error)?.visible()
                                            }
                                        }
                                    }
                                }
                            }
                    )
                }
            }
        }

        // Attached only after the stored username was set above, so that the initial setText is
        // not validated.
        requireView().findViewById<EditText>(R.id.edit_username)
                ?.addTextChangedListener(userNameValidationWatcher)

        requireView().findViewById<EditText>(R.id.edit_username)
                ?.setOnTouchListener(object : View.OnTouchListener {
                    // Hides the inline error when the field is touched. Returning false leaves the
                    // event to the EditText, so focus and cursor placement still happen.
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        requireView().findViewById<TextView>(R.id.txt_username_error)
                                ?.invisible()
                        return false
                    }
                })

        requireView().findViewById<ConstraintLayout>(R.id.btn_next).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("submit business profile")
            attemptSaveBusinessProfile()
        }

        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("back on create business profile")
            // postValue hands the trimmed username to the view model asynchronously, so it can be
            // restored if this screen is shown again.
            viewModel.username.postValue(requireView().findViewById<EditText>(R.id.edit_username).text.toString().trim())
            activity?.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the photo state on destroy so a later profile creation does not upload this
        // picture, but keeps it while the activity is only being recreated.
        if (isRemoving || activity?.isFinishing == true) {
            // Both are cleared: currentPhotoPath builds the camera URI in onActivityResult, and
            // the saved path is what a later submission would upload.
            SelectPictureUtil.currentPhotoPath = null
            context?.let { UserUtils.saveLastPicturePath(it, null) }
        }
    }


    /**
     * Handles results only when resultCode is RESULT_OK. Camera and gallery results are both sent
     * to the cropper. The crop result becomes the profile picture shown in the round image view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Picture taken with the camera
                1 ->
                    cropImage(Uri.parse("file://" + SelectPictureUtil.currentPhotoPath))

                // Picture picked from the gallery
                0 -> {
                    data?.data?.let { cropImage(it) }
                }

                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val resultUri: Uri = result.uri
                    // The view model and the saved path are updated only while a context is
                    // available. The preview below is loaded in either case.
                    context?.let {
                        viewModel.photoPath.postValue(resultUri.path)
                        UserUtils.saveLastPicturePath(it, resultUri.path)
                    }
                    Glide.with(this).load(resultUri).apply(RequestOptions.circleCropTransform())
                            .into(requireView().findViewById<ImageView>(R.id.img_add_picture))
                }
            }
        }
    }

    /**
     * Crops to an oval with a fixed aspect ratio and no guidelines, started with the hosting
     * activity. Does nothing when the fragment is detached.
     */
    private fun cropImage(imageUri: Uri) {
        activity?.let {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setFixAspectRatio(true)
                    .start(it)
        }
    }

    /**
     * Hides the keyboard and locks the form first. An empty trimmed username gets an inline
     * "required" error and the form is unlocked again. Otherwise the save runs in the background
     * with values from the view model, where a missing name or type becomes "" and description and
     * url may be null.
     */
    private fun attemptSaveBusinessProfile() {
        activity?.let { hideKeyboard(it) }
        showProgress(true)

        val username = requireView().findViewById<EditText>(R.id.edit_username).text.toString().trim()

        if (username.isEmpty()) {
            requireView().findViewById<TextView>(R.id.txt_username_error)
                    .text = getString(R.string.error_field_required)
            requireView().findViewById<TextView>(R.id.txt_username_error)
                    .visible()

            showProgress(false)
        } else {
            doAsync {
                activity?.let { currentActivity ->
                    MyPetsRepository.saveBusinessProfile(
                            context = currentActivity,
                            fileUri = UserUtils.getLastPicturePath(currentActivity)?.let { path ->
                                ImageUtils.getScaledAvatarImageUriFromPath(currentActivity, path)
                            },
                            name = viewModel.name.value ?: "",
                            username = username,
                            type = viewModel.type.value ?: "",
                            description = viewModel.description.value,
                            url = viewModel.url.value,
                            success = { response ->
                                if (response.isSuccessful) {
                                    // Recorded on the callback's own thread, before the UI work is
                                    // posted.
                                    AnalyticsUtils.trackAddProfile(true)
                                    uiThread {
                                        // Clears the shared view model so a later profile starts
                                        // empty. Navigation happens only when the host is an
                                        // AppCompatActivity; otherwise the form stays locked with
                                        // the spinner showing.
                                        viewModel.clear()
                                        val activity = activity
                                        if (activity is AppCompatActivity) {
                                            showProgress(false)
                                            NavigatorUtils.navigateFromCreateBusinessProfileToSignUpComplete(activity)
                                        }
                                    }

                                } else {
                                    // The server rejected the save. The user gets a generic
                                    // unexpected-error dialog and the form is unlocked. If the
                                    // context is gone, nothing is shown and the controls stay
                                    // locked.
                                    uiThread {
                                        context?.let { context ->
                                            showProgress(false)
                                            showErrorDialog(
                                                    context.getString(R.string.error),
                                                    context.getString(R.string.error_unexpected)
                                            )
                                        }
                                    }
                                }
                            },
                            failure = { t ->
                                uiThread {
                                    // As above, without a context the form stays locked. An
                                    // IOException shows a page-load dialog plus the inline error.
                                    // Any other failure shows only its message inline, if it has
                                    // one.
                                    context?.let { context ->
                                        showProgress(false)
                                        if (t is IOException) {
                                            val errorText = context.getString(R.string.page_load_error_title)
                                            showErrorDialog(
                                                    errorText,
                                                    context.getString(R.string.page_load_error)
                                            )
                                            // Looks the error TextView up through the activity
                                            // captured at submit time, not through the fragment's
                                            // view.
                                            currentActivity.findViewById<TextView>(R.id.txt_username_error)?.text = errorText
                                            currentActivity.findViewById<TextView>(R.id.txt_username_error)?.visible()


                                        } else {
                                            t.message?.let { errorMsg ->
                                                currentActivity.findViewById<TextView>(R.id.txt_username_error)?.text = errorMsg
                                                currentActivity.findViewById<TextView>(R.id.txt_username_error)?.visible()
                                            }
                                        }
                                    }
                                }
                            }
                    )
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {

        // While busy, the button label is blanked and back, picture, username and submit are all
        // disabled. Undoing this later restores the "submit" label, which depends on doBack
        // reading btn_next's clickable flag.
        if (show) {
            requireView().findViewById<TextView>(R.id.txt_next)?.text = ""
            requireView().findViewById<ConstraintLayout>(R.id.btn_next)?.isClickable = false
            requireView().findViewById<ImageView>(R.id.btn_back)?.isClickable = false
            requireView().findViewById<ImageView>(R.id.img_add_picture)?.isClickable = false
            requireView().findViewById<EditText>(R.id.edit_username)?.isEnabled = false
            // Swapping to a scrolling movement method means taps on the caption no longer reach
            // the ClickableSpan, so the picture link cannot be clicked while a save runs.
            requireView().findViewById<TextView>(R.id.txt_add_a_picture)?.movementMethod = ScrollingMovementMethod.getInstance()

        } else {
            requireView().findViewById<ConstraintLayout>(R.id.btn_next)?.isClickable = true
            requireView().findViewById<TextView>(R.id.txt_next)?.text = getString(R.string.submit)
            requireView().findViewById<ImageView>(R.id.btn_back)?.isClickable = true
            requireView().findViewById<ImageView>(R.id.img_add_picture)?.isClickable = true
            requireView().findViewById<EditText>(R.id.edit_username)?.isEnabled = true
            requireView().findViewById<TextView>(R.id.txt_add_a_picture)?.movementMethod = LinkMovementMethod.getInstance()
        }

        // Visibility is set at once and then set again when the alpha animation ends, so the final
        // state is correct even if another animation changes it in between.
        requireView().findViewById<ProgressBar>(R.id.progress)?.visibility =
                if (show) View.VISIBLE else View.GONE

        requireView().findViewById<ProgressBar>(R.id.progress)?.animate()?.alpha(if (show) 1f else 0f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Uses the nullable view because the fragment's view may already be
                        // destroyed when the animation finishes, and requireView would then throw.
                        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }
}
