/*
 * Collects a new pet's avatar, name, username, type, breed and rescued flag, checks them, and
 * saves the profile through MyPetsRepository on a background thread. AddPetViewModel's species
 * list feeds the type picker. The avatar comes from the gallery or camera, goes through the
 * cropper, and its cropped path is stored with UserUtils so the save can read it back. While a
 * save runs, showProgress locks the form through enableUIElements. On success EditAboutMeFragment
 * replaces the form; leaving always goes through an exit dialog that depends on addPetOrigin.
 */
package com.dradavia.zoopix.android.view.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Species
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.fragment.dialog.TypePickerDialog
import com.dradavia.zoopix.android.view.fragment.profile.EditAboutMeFragment
import com.dradavia.zoopix.android.view.viewmodel.AddPetViewModel
import kotlinx.android.synthetic.main.activity_add_pet.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddPetActivity : ZoopixAppCompatActivity() {

    companion object {
        const val REQUEST_ADD_PET = 215
        /**
         * Fragment tag under which the type picker dialog is shown.
         */
        const val PET_TYPE_PICKER = "pet type picker"
        /**
         * Intent extra key read in onCreate; its value must be the name of an AddPetOrigin
         * constant.
         */
        const val ADD_PET_ORIGIN = "addPetOrigin"
    }

    private lateinit var viewModel: AddPetViewModel
    /**
     * Stays SignUp when the intent has no ADD_PET_ORIGIN extra. It picks the exit dialog's action
     * and is passed on to the about-me fragment.
     */
    var addPetOrigin = AddPetOrigin.SignUp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.run {
            if (containsKey(ADD_PET_ORIGIN)) {
                // A present key with a null value falls back to AddPet. A string that matches no
                // constant makes valueOf throw IllegalArgumentException.
                addPetOrigin = AddPetOrigin.valueOf(getString(ADD_PET_ORIGIN) ?: AddPetOrigin.AddPet.name)
            }
        }
        setContentView(R.layout.activity_add_pet)
        UserUtils.setCurrentPetInvalidated(this, false)

        btn_add_pet_save.setOnClickListener { attemptSavePetProfile() }
        btn_save_profile.setOnClickListener { attemptSavePetProfile() }
        btn_toolbar_cancel.setOnClickListener { showExitDialog() }

        // The observer below fills this list and the type field's click listener reads it. Taps
        // before any species names arrive do nothing.
        val speciesNames: ArrayList<String> = ArrayList()
        edit_type.setOnClickListener {
            if (speciesNames.isNotEmpty())
                showTypePicker(speciesNames)
        }
        viewModel = ViewModelProviders.of(this).get(AddPetViewModel::class.java)
        val liveData = viewModel.species
        // The wrapper hands LiveData the activity's own lifecycle, so updates arrive only while
        // the activity is at least started and the observer is dropped on destroy.
        liveData.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle {
                return this@AddPetActivity.lifecycle
            }
        }, Observer<List<Species>> {
            // Each emission replaces the list, so a list delivered again after a recreation is not
            // shown twice.
            speciesNames.clear()
            it?.forEach { species ->
               speciesNames.add(species.name)
            }
        })
        // Called after the observer is attached; the result arrives through the observed species
        // LiveData.
        viewModel.loadSpecies()

        // Turning the switch on clears and disables the breed field, and attemptSavePetProfile
        // then saves the R.string.unknown text as the breed. Turning it off only re-enables the
        // field.
        switch_breed.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                edit_breed.error = null
                edit_breed.setText(null)
                edit_breed.isEnabled = false
            } else {
                edit_breed.isEnabled = true
            }
        }

        // The Done key submits like the save buttons. Returning true consumes it, while false
        // leaves other editor actions to their default handling.
        edit_breed.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                attemptSavePetProfile()
                return@setOnEditorActionListener true
            }
            false
        }

        img_avatar.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_avatar_profile_lightgrey))
        img_avatar.setOnClickListener {
            SelectPictureUtil.showUploadAvatarDialog(this)
        }
    }

    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker or crop, are ignored, so the
     * earlier avatar and stored path stay. Gallery and camera results both go to cropImage, and
     * the crop comes back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // picture picked from the gallery
                0 -> {
                    if(data?.data != null) {
                        val pickedImage = data.data
                        pickedImage?.let { cropImage(it) }
                    }
                }
                // picture taken with the camera
                1 -> {
                    // Builds a file URI from the path SelectPictureUtil recorded when the camera
                    // was started.
                    val pickedImage = Uri.parse("file://" + SelectPictureUtil.currentPhotoPath)
                    cropImage(pickedImage)
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val imagePath = result.uri
                    // attemptSavePetProfile reads this stored path to upload the avatar, so the
                    // picked picture needs no field of its own.
                    UserUtils.saveLastPicturePath(this, imagePath.path)
                    Glide.with(this)
                            .load(imagePath)
                            .apply(RequestOptions.circleCropTransform())
                            .into(img_avatar)
                }
            }
        }
    }

    /**
     * Starts the cropper with a fixed-ratio oval and no guidelines; its result returns to
     * onActivityResult.
     */
    private fun cropImage(uri: Uri) {
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .start(this)
    }

    /**
     * From SignUp, confirming logs the user out. From any other origin, confirming finishes with
     * RESULT_CANCELED. The negative button only closes the dialog.
     */
    private fun showExitDialog() {
        val builder = AlertDialogBuilderCustom(this)
        when (addPetOrigin) {
            AddPetOrigin.SignUp -> {
                builder.setTitle(getString(R.string.title_exit_add_profile))
                builder.setMessage(getString(R.string.message_exit_add_profile))
                builder.setPositiveButton(getString(R.string.button_exit_add_profile)) { _, _ -> logout() }
            }
            else -> {
                builder.setTitle(getString(R.string.dialog_exit_add_profile_not_necessary_title))
                builder.setMessage(getString(R.string.dialog_exit_add_pet_not_necessary_message))
                builder.setPositiveButton(getString(R.string.button_discard_add_profile)) { _, _ ->
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
        builder.setNegativeButton(getString(R.string.button_cancel_exit_add_profile)) { _, _ -> }
        builder.create().show()
    }

    override fun getContentName(): String {
        return "add_pet"
    }

    private fun logout() {
        UserUtils.logout(this)
    }

    private fun showTypePicker(speciesNames: ArrayList<String>) {
        val value = edit_type.text.toString()
        // indexOf gives -1 when the field's text is not in the list, for example while it is still
        // empty.
        val dialog = TypePickerDialog.newInstance(speciesNames, speciesNames.indexOf(value), getString(R.string.select_pet_type_title))
        dialog.setValueChangeListener { picker, _, newVal ->
            edit_type.setText(picker.displayedValues[newVal])
            edit_type.requestFocus()
        }
        dialog.show(supportFragmentManager, PET_TYPE_PICKER)
    }

    /**
     * Checks run in the order type, breed, username, name. Each failing check overwrites
     * focusView, so focus ends on the last failure. For example, with type and name both empty,
     * both get errors and edit_name gets focus.
     */
    private fun attemptSavePetProfile() {
        SystemUtils.hideKeyboard(this)
        showProgress(true)

        // Reset errors.
        edit_name.error = null
        edit_username.error = null
        edit_breed.error = null
        edit_type.error = null

        // Store values at the time of the attempt.
        val name = edit_name.text.toString()
        val username = edit_username.text.toString()
        // This is a var because the unknown-breed switch replaces it with R.string.unknown.
        var breed = edit_breed.text.toString()
        val type = edit_type.text.toString()
        val isRescued = check_pet_rescued.isChecked

        // checks
        var cancel = false
        var focusView: View? = null

        // Check type is not empty
        if (TextUtils.isEmpty(type)) {
            edit_type.error = getString(R.string.error_field_required)
            focusView = edit_type
            cancel = true
        }

        if (switch_breed.isChecked) {
            breed = getString(R.string.unknown)
        } else {
            if (TextUtils.isEmpty(breed)) {
                edit_breed.error = getString(R.string.error_field_required)
                focusView = edit_breed
                cancel = true
            }
        }

        // check valid username
        if (TextUtils.isEmpty(username)) {
            edit_username.error = getString(R.string.error_field_required)
            focusView = edit_username
            cancel = true
        } else if (!ValidationUtils.startsWithTwoLetters(username)) {
            edit_username.error = getString(R.string.error_invalid_username_start)
            focusView = edit_username
            cancel = true
        } else if (!ValidationUtils.isUsernameLengthValid(username)) {
            edit_username.error = getString(R.string.error_invalid_username_length)
            focusView = edit_username
            cancel = true
        } else if (!ValidationUtils.isUsernameValid(username)) {
            edit_username.error = getString(R.string.error_invalid_username)
            focusView = edit_username
            cancel = true
        }

        // Check name validity
        if (TextUtils.isEmpty(name)) {
            edit_name.error = getString(R.string.error_field_required)
            focusView = edit_name
            cancel = true
        }

        if (cancel) {
            showProgress(false)
            focusView?.requestFocus()
        } else {
            // The picture path is read and the image scaled off the main thread. imageUri is null
            // when no picture was chosen, and view changes inside the callbacks go back through
            // uiThread.
            doAsync {
                val imagePath = UserUtils.getLastPicturePath(this@AddPetActivity)
                val imageUri = imagePath?.let { ImageUtils.getScaledAvatarImageUriFromPath(this@AddPetActivity, it) }
                MyPetsRepository.savePetProfile(this@AddPetActivity, imageUri, name, username, type, breed, isRescued, { response ->
                    if (response.isSuccessful) {
                        AnalyticsUtils.trackAddProfile(false)
                        uiThread {
                            showProgress(false)
                            val fragmentTransaction = supportFragmentManager.beginTransaction()
                            val aboutMeFragment = EditAboutMeFragment.newInstance()
                            val args = Bundle()
                            args.putString("origin", this@AddPetActivity.addPetOrigin.name)
                            aboutMeFragment.arguments = args
                            // On success the about-me fragment replaces the form in
                            // add_pet_container, receiving the origin under "origin".
                            // commitAllowingStateLoss avoids the IllegalStateException a plain
                            // commit throws when the callback lands after the activity's state is
                            // saved.
                            fragmentTransaction.replace(R.id.add_pet_container, aboutMeFragment)
                            fragmentTransaction.commitAllowingStateLoss()
                        }
                    } else {
                        uiThread {
                            showProgress(false)
                            showErrorDialog(getString(R.string.error), getString(R.string.error_unexpected))
                        }
                    }
                }, { error ->
                    uiThread {
                        showProgress(false)
                        val message = error.message
                        if(message != null) {
                            // An error message containing the localized "username" text is shown
                            // on the username field. Other messages go to a dialog, and a null
                            // message only hides the progress.
                            if (message.contains(getString(R.string.username))) {
                                findViewById<EditText>(R.id.edit_username)?.error = message
                                findViewById<EditText>(R.id.edit_username)?.requestFocus()
                            } else {
                                showErrorDialog(getString(R.string.validation_error), message)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Looks views up with safe calls, so missing views are skipped.
     */
    private fun enableUIElements(flag: Boolean) {
        findViewById<EditText>(R.id.petRescuedEditText)?.isEnabled = flag
        findViewById<ImageView>(R.id.img_avatar)?.isEnabled = flag
        findViewById<EditText>(R.id.edit_name)?.isEnabled = flag
        findViewById<EditText>(R.id.edit_username)?.isEnabled = flag
        findViewById<EditText>(R.id.edit_type)?.isEnabled = flag
        findViewById<CheckBox>(R.id.check_pet_rescued)?.isEnabled = flag
        findViewById<SwitchCompat>(R.id.switch_breed)?.isEnabled = flag
        findViewById<Button>(R.id.btn_add_pet_save)?.isEnabled = flag
        toolbar_add_pet.findViewById<Button>(R.id.btn_save_profile)?.isEnabled = flag

        // The breed field stays disabled while the unknown-breed switch is on, even when the form
        // is re-enabled, so it matches the switch listener.
        if(!flag || switch_breed.isChecked) {
            findViewById<EditText>(R.id.edit_breed)?.isEnabled = false
        } else {
            findViewById<EditText>(R.id.edit_breed)?.isEnabled = flag
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when the activity is really finishing, not on a configuration change, so a
        // picked picture survives rotation.
        if (isFinishing) {
            SelectPictureUtil.currentPhotoPath = null
            UserUtils.saveLastPicturePath(this, null)
        }
    }

    /**
     * While the progress bar shows, the save button's text is emptied and the form is disabled;
     * hiding the progress restores the "save" label and re-enables the form.
     */
    override fun showProgress(show: Boolean) {
        enableUIElements(!show)
        if (show) {
            findViewById<ProgressBar>(R.id.save_progress)?.visible()
            btn_add_pet_save.text = ""
        } else {
            save_progress.gone()
            btn_add_pet_save?.text = getString(R.string.save)
        }
    }
}
