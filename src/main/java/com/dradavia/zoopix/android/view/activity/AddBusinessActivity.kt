/*
 * Collects, validates and submits a new business profile, and then shows the about-us editor in
 * place of the form. Tapping the avatar opens a picture dialog, and its result comes back through
 * onActivityResult. Gallery (0) and camera (1) results go into the oval cropper, and the cropped
 * file's path is stored through UserUtils. On save, attemptSaveBusinessProfile validates the
 * fields on the UI thread, then reads that stored path on a background thread and calls
 * MyPetsRepository.saveBusinessProfile; its callbacks hop back with uiThread. Picker dialogs fill
 * the type and founded fields, cancel and back share one exit dialog, and onDestroy clears the
 * stored picture state when finishing.
 */
package com.dradavia.zoopix.android.view.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.NumberPicker

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.fragment.dialog.FoundedPickerDialog
import com.dradavia.zoopix.android.view.fragment.dialog.TypePickerDialog
import com.dradavia.zoopix.android.view.fragment.profile.EditAboutUsFragment
import com.dradavia.zoopix.android.view.viewmodel.AddBusinessViewModel

import kotlinx.android.synthetic.main.activity_add_business.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddBusinessActivity : ZoopixAppCompatActivity() {

    private lateinit var viewModel: AddBusinessViewModel


    override fun getContentName(): String = "add_business"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_business)

        txt_toolbar_title.text = getString(R.string.add_profile)
        btn_toolbar_cancel.setOnClickListener {
            showExitDialog()
        }

        // The toolbar save button, the main save button and the more-about-us button all run the
        // same validate-and-submit routine.
        btn_save_profile.setOnClickListener {
            attemptSaveBusinessProfile()
        }

        btn_add_profile_save.setOnClickListener {
            attemptSaveBusinessProfile()
        }

        btn_more_about_us.setOnClickListener {
            attemptSaveBusinessProfile()
        }

        // The click listener captures this list and the observer fills it, so the type picker
        // stays closed until at least one type has arrived. Each emission is appended with addAll,
        // so a repeated emission adds the same entries again.
        val bTypes: ArrayList<String> = ArrayList()

        edit_biz_type.setOnClickListener {
            if (bTypes.size != 0)
                showTypePicker(bTypes)
        }

        // The observer is registered before loadBusinessTypes is called, so the loaded list is
        // delivered to it.
        viewModel = ViewModelProviders.of(this).get(AddBusinessViewModel::class.java)
        viewModel.bTypes.observe(this, Observer {
            it?.let { bTypes.addAll(it) }
        })
        viewModel.loadBusinessTypes()

        edit_biz_founded.setOnClickListener {
            showFoundedPicker()

        }

        // The Done key on the services field submits the form; returning true consumes that
        // action, and false leaves any other action to default handling.
        edit_biz_services.setOnEditorActionListener { _, id, _ ->
            when (id) {
                EditorInfo.IME_ACTION_DONE -> {
                    attemptSaveBusinessProfile()
                    true
                }
                else -> false
            }
        }

        img_avatar.setOnClickListener {
            SelectPictureUtil.showUploadAvatarDialog(this)
        }

    }

    /**
     * Back goes through the same confirmation dialog as the cancel button instead of finishing
     * directly.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * Only RESULT_OK results are handled. A crop result shows the image, while a raw gallery (0)
     * or camera (1) result is sent on to the cropper, which then returns here a second time.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val resultUri = result.uri

                // Saving the cropped path is the only link between picking and uploading: the save
                // routine reads it back with getLastPicturePath.
                UserUtils.saveLastPicturePath(this, resultUri.path)
                Glide.with(this)
                        .load(resultUri)
                        .apply(RequestOptions.circleCropTransform())
                        .into(img_avatar)

            } else {
                when (requestCode) {
                    // picked from gallery
                    0 -> {
                        if (data != null && data.data != null) {
                            val uri = data.data
                            if (uri != null) {
                                cropImage(uri)
                            }
                        }
                    }
                    // taken with camera
                    1 -> {
                        // The camera case builds a file URI from the path SelectPictureUtil held
                        // when the capture started.
                        cropImage(Uri.parse("file://${SelectPictureUtil.currentPhotoPath}"))
                    }
                }
            }
        }
    }

    /**
     * The crop is a fixed-ratio oval with guidelines off, and its result returns under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun cropImage(uri: Uri) {
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .start(this)
    }

    /**
     * The positive button calls UserUtils.logout, while the empty negative handler only dismisses
     * the dialog and stays on the form.
     */
    private fun showExitDialog() {
        val alertDialog = AlertDialogBuilderCustom(this)
        alertDialog.setTitle(R.string.title_exit_add_profile)
        alertDialog.setMessage(getString(R.string.message_exit_add_profile))
        alertDialog.setPositiveButton(getString(R.string.button_exit_add_profile)) { _, _ ->
            UserUtils.logout(this)
        }
        alertDialog.setNegativeButton(getString(R.string.button_cancel_exit_add_profile)) { _, _ ->

        }
        alertDialog.create().show()
    }

    /**
     * The button text is blanked and clicks are disabled to block repeat submissions, and every
     * failing path below restores the save text and clickability.
     */
    private fun attemptSaveBusinessProfile() {
        SystemUtils.hideKeyboard(this)
        btn_add_profile_save.text = ""
        btn_add_profile_save.isClickable = false

        // Errors are cleared first so only this attempt's messages are shown.
        edit_biz_name.error = null
        edit_biz_username.error = null
        edit_biz_type.error = null
        edit_biz_email.error = null

        val bizName = edit_biz_name.text.toString()
        val bizUsrName = edit_biz_username.text.toString()
        val bizType = edit_biz_type.text.toString()
        val bizDesc = edit_biz_desc.text.toString()
        val bizUrl = edit_biz_url.text.toString()
        val bizEmail = edit_biz_email.text.toString()
        val bizPhone = edit_biz_phone.text.toString()
        // A blank founded field becomes null. Otherwise the text is parsed as an Int; the founded
        // picker writes newVal.toString() into it.
        val bizFounded = if (edit_biz_founded.text.toString().isBlank()) null else edit_biz_founded.text.toString().toInt()
        val bizServ = edit_biz_services.text.toString()

        // The checks run from top to bottom, and each failing one overwrites focusView, so focus
        // lands on the last failing field. For example, with the name empty and the email invalid,
        // both fields show errors but the email field gets focus.
        var focusView: View? = null
        var cancel = false

        if (TextUtils.isEmpty(bizName)) {
            edit_biz_name.error = getString(R.string.error_field_required)
            focusView = edit_biz_name
            cancel = true
        }

        // The username rules are chained with else-if, so only the first broken rule's message is
        // shown.
        if (TextUtils.isEmpty(bizUsrName)) {
            edit_biz_username.error = getString(R.string.error_field_required)
            focusView = edit_biz_username
            cancel = true
        } else if (!ValidationUtils.startsWithTwoLetters(bizUsrName)) {
            edit_biz_username.error = getString(R.string.error_invalid_username_start)
            focusView = edit_biz_username
            cancel = true
        } else if (!ValidationUtils.isUsernameLengthValid(bizUsrName)) {
            edit_biz_username.error = getString(R.string.error_invalid_username_length)
            focusView = edit_biz_username
            cancel = true
        } else if (!ValidationUtils.isUsernameValid(bizUsrName)) {
            edit_biz_username.error = getString(R.string.error_invalid_username)
            focusView = edit_biz_username
            cancel = true
        }

        if (TextUtils.isEmpty(bizType)) {
            edit_biz_type.error = getString(R.string.error_field_required)
            focusView = edit_biz_type
            cancel = true
        }

        // Email is optional and is validated only when it is not blank.
        if (!bizEmail.isBlank() && !ValidationUtils.isEmailValid(bizEmail)) {
            edit_biz_email.error = getString(R.string.error_invalid_email)
            focusView = edit_biz_email
            cancel = true
        }

        if (cancel) {
            btn_add_profile_save.isClickable = true
            btn_add_profile_save.text = getString(R.string.save)
            focusView?.requestFocus()
        } else {
            // Validation has passed, so progress is shown and the slower work (image scaling and
            // the save) moves off the UI thread.
            showProgress(true)
            doAsync {

                // With no stored picture path, the URI is null and the profile is saved without an
                // avatar.
                val scaledAvatarFileUri = UserUtils.getLastPicturePath(this@AddBusinessActivity)?.let { ImageUtils.getScaledAvatarImageUriFromPath(this@AddBusinessActivity, it) }

                MyPetsRepository.saveBusinessProfile(this@AddBusinessActivity, scaledAvatarFileUri, bizName, bizUsrName, bizType, bizDesc, bizUrl, bizEmail, bizPhone, bizFounded, bizServ, {
                    // The first callback receives a response. A success swaps EditAboutUsFragment
                    // into the container, and a non-success restores the button and shows a
                    // generic error dialog.
                    if (it.isSuccessful) {

                        AnalyticsUtils.trackAddProfile(true)

                        uiThread {
                            showProgress(false)
                            val ft = supportFragmentManager.beginTransaction()
                            ft.replace(R.id.add_business_container, EditAboutUsFragment.newInstance())
                            ft.commit()
                        }
                    } else {
                        uiThread {
                            // The safe calls let the restore step go on even if the synthetic view
                            // lookup returns null.
                            btn_add_profile_save?.isClickable = true
                            btn_add_profile_save?.text = getString(R.string.save)
                            showProgress(false)
                            showErrorDialog(getString(R.string.error), getString(R.string.error_unexpected))
                        }
                    }

                }, { error ->
                    uiThread {
                        // The second callback gets a thrown error. A message containing the
                        // localized username string is shown inline on the username field, and any
                        // other message appears in a dialog. A null message shows nothing, but the
                        // button and progress are still reset.
                        error.printStackTrace()

                        val errorMsg = error.message
                        if (errorMsg != null) {
                            if (errorMsg.contains(getString(R.string.username))) {
                                edit_biz_username?.error = errorMsg
                                edit_biz_username?.requestFocus()
                            } else {
                                showErrorDialog(getString(R.string.validation_error), errorMsg)
                            }
                        }

                        btn_add_profile_save?.isClickable = true
                        btn_add_profile_save?.text = getString(R.string.save)
                        showProgress(false)
                    }
                })
            }
        }

    }

    private fun showTypePicker(types: ArrayList<String>) {
        // indexOf gives -1 when the current text is not in the list, and that value is passed to
        // the dialog unchanged.
        val index = types.indexOf(edit_biz_type.text.toString())

        val dialogFragment = TypePickerDialog.newInstance(types, index, getString(R.string.select_business_type_title))

        dialogFragment.setValueChangeListener(NumberPicker.OnValueChangeListener { picker, _, newVal ->
            edit_biz_type.setText(picker.displayedValues[newVal])
            edit_biz_type.requestFocus()
            //Display the newly selected value from picker
        })
        dialogFragment.show(supportFragmentManager, "business type picker")
    }

    /**
     * The picked year is written into the field and focus moves on to services.
     */
    private fun showFoundedPicker() {
        val dialogFragment = FoundedPickerDialog()
        dialogFragment.setValueChangeListener(NumberPicker.OnValueChangeListener { _, _, newVal ->
            edit_biz_founded.setText(newVal.toString())
            edit_biz_services.requestFocus()
        })

        // The current value is preselected only when the field holds text, because toInt would
        // fail on a blank string.
        if (!edit_biz_founded.text.toString().isBlank()) {
            dialogFragment.setSelected(edit_biz_founded.text.toString().toInt())
        }

        dialogFragment.show(supportFragmentManager, "founded picker")
    }


    override fun onDestroy() {
        super.onDestroy()
        // The check for isFinishing skips the cleanup on a configuration change. The photo path
        // and the stored picture are cleared only when the screen is really closing, so a later
        // session does not pick them up.
        if (isFinishing) {
            SelectPictureUtil.currentPhotoPath = null
            UserUtils.saveLastPicturePath(this, null)
        }
    }
}
