/*
 * Lets the user edit the current pet's profile. The form is filled from the activity-scoped
 * ProfileViewModel's profile, and on save it is validated and handed to SavePetProfileTask on a
 * background thread. Species names from AddPetViewModel fill petTypes, which feeds the type
 * picker. Birth and deceased dates are kept in two LiveData fields whose observers rebuild both
 * date pickers, so each picker's bounds follow the other date. hasUnsavedChanges compares the form
 * with the loaded profile, the date dirty flags and avatarChanged, and doBack and showSaveDialog
 * use it to decide whether to prompt. Camera and gallery results go through the cropper and come
 * back into onActivityResult as the new avatar preview.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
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
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Gender
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.model.Species
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.TypePickerDialog
import com.dradavia.zoopix.android.view.viewmodel.AddPetViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import java.util.Calendar
import java.util.Date
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.doAsync
import timber.log.Timber

/**
 * Hides the activity's bottom bar while shown, and restores it on pause or exit only when
 * ARG_SHOW_NAV_ON_EXIT was true. Back presses arrive through the overridden doBack, which prompts
 * when the form differs from the loaded profile.
 */
class EditPetProfileFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    companion object {
        /**
         * Creates the fragment with no arguments, so showNavBottomOnExit stays false unless the
         * caller sets arguments before it is attached.
         */
        @JvmStatic
        fun newInstance() = EditPetProfileFragment()

        /**
         * Boolean argument read in onViewCreated; when true, exit and onPause show the bottom
         * navigation again.
         */
        const val ARG_SHOW_NAV_ON_EXIT = "show nav on exit"

        /**
         * Fragment tag under which showTypePicker shows the TypePickerDialog.
         */
        const val TAG_PET_TYPE_PICKER = "pet type picker"

        const val TAG_SWITCH_PET_DIALOG = "switchPet Dialog"
    }

    /**
     * Obtained from the activity, so the profile it holds is shared with other fragments of the
     * same activity. It is assigned in onCreate only when an activity is attached, and observe and
     * hasUnsavedChanges read it.
     */
    lateinit var profileViewModel: ProfileViewModel

    /**
     * When true, the next onPause leaves the bottom bar hidden and resets this flag to false, so
     * the skip happens only once.
     */
    var callingSubFragment = false
    /**
     * Medium avatar URL of the last loaded profile; doBack reloads it into img_avatar when changes
     * are discarded, replacing any cropped preview.
     */
    var avatarURL = ""
    /**
     * Species names, cleared and refilled on each species emission; taps on the type field do
     * nothing while this list is empty.
     */
    private val petTypes: ArrayList<String> = ArrayList()
    /**
     * Set when a crop result arrives; hasUnsavedChanges counts it as an unsaved change.
     */
    var avatarChanged = false
    private lateinit var viewModel: AddPetViewModel
    /**
     * Birth date as currently chosen, set from the loaded profile and by the birth picker. It
     * bounds the deceased picker's minimum, and every change rebuilds the pickers through its
     * observer.
     */
    var birthDate: MutableLiveData<Date> = MutableLiveData()
    /**
     * Deceased date as currently chosen; it caps the birth picker's maximum in setDatePickers.
     */
    var deceaseDate: MutableLiveData<Date> = MutableLiveData()
    /**
     * Dates are tracked by these flags rather than by comparing field text: picker callbacks set
     * them, and each profile load resets both to false.
     */
    var isBirthDateDirty = false
    var isDeceasedDateDirty = false
    /**
     * Requests the species list before the view exists; the observer registered later in observe
     * still receives the value held by the LiveData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (context as? MainActivity)?.showBottomBar(false)
        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }

        viewModel = ViewModelProviders.of(this).get(AddPetViewModel::class.java)
        viewModel.loadSpecies()

    }

    /**
     * Read from the fragment arguments in onViewCreated; false when there are none.
     */
    private var showNavBottomOnExit: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_pet_profile, container, false)
    }

    /**
     * Listeners are wired before observe runs. This order matters because filling the form sets
     * switch_breed and check_show_memorial, and their listeners then clear the breed field or show
     * the death date field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            showNavBottomOnExit = it.getBoolean(ARG_SHOW_NAV_ON_EXIT, false)
        }
        val txtAppBarTitle = requireView().findViewById<TextView>(R.id.txt_toolbar_title)
        txtAppBarTitle.text = getString(R.string.settings_list_profile_edit_profile)

        // The listener receives the fragment and drives the save flow.
        requireView().findViewById<Button>(R.id.btn_save_profile).setOnClickListener(SavePetProfileClickListener(this))

        // The hint is tinted with the primary color across its whole length, from 0 to
        // hint.length; without a context it stays untinted.
        val hint = getString(R.string.add_a_short_bio)
        val spanishhint = SpannableString(hint)
        context?.let {
            spanishhint.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.primary)),
                    0,
                    hint.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val editText = requireView().findViewById<EditText>(R.id.edit_bio)
        editText.setHint(spanishhint)

        // Runs LoadMyPetsTask off the main thread through Anko's doAsync, and only while a context
        // is attached.
        context?.let {
            doAsync(task = LoadMyPetsTask(it, this))
        }


        requireView().findViewById<ImageButton>(R.id.btn_toolbar_cancel).setOnClickListener(CancelClickListener(this))
        (context as? AppCompatActivity)?.let {
            // These three handlers are set only when the context is an AppCompatActivity;
            // otherwise those controls have no click handler.
            requireView().findViewById<LinearLayout>(R.id.btn_add_pet).setOnClickListener(AddPetClickListener(this))
            requireView().findViewById<Button>(R.id.btn_edit_about_me).setOnClickListener(EditAboutMeClickListener(it, this))
            requireView().findViewById<LinearLayout>(R.id.linear_change_photo).setOnClickListener(SelectPictureClickListener(it, this))
        }


        // Shows or hides the death date field and refills its text from deceaseDate when shown.
        // Setting isChecked from the profile observer also fires this.
        requireView().findViewById<CheckBox>(R.id.check_show_memorial).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<EditText>(R.id.edit_death_date).visible()
                deceaseDate.value?.let {
                    requireView().findViewById<EditText>(R.id.edit_death_date).setText(DateTimeUtils.formatBirthDate(it))
                }
            } else {
                requireView().findViewById<EditText>(R.id.edit_death_date).gone()
            }
        }

        requireView().findViewById<EditText>(R.id.edit_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker opens only after species have arrived.
                if (petTypes.size != 0) {

                    showTypePicker(petTypes)
                }

            }
        })


        // Checked means the breed is unknown: the field's error and text are cleared and input is
        // disabled, and saving then sends the unknown string. Unchecking only re-enables the
        // field; the old text is not restored.
        requireView().findViewById<SwitchCompat>(R.id.switch_breed).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<EditText>(R.id.edit_breed).error = null
                requireView().findViewById<EditText>(R.id.edit_breed).setText(null)
                requireView().findViewById<EditText>(R.id.edit_breed).isEnabled = false
            } else {
                requireView().findViewById<EditText>(R.id.edit_breed).isEnabled = true
            }
        }
        // Starts at today. This first birth-date handler only writes the field text and does not
        // touch birthDate or isBirthDateDirty. setDatePickers later replaces the click listener on
        // edit_birthdate.
        val myCalendar = Calendar.getInstance()
        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
                // unchanged.
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                requireView().findViewById<EditText>(R.id.edit_birthdate).setText(DateTimeUtils.formatBirthDate(myCalendar.time))

            }
        }
        requireView().findViewById<EditText>(R.id.edit_birthdate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                context?.let {
                    DatePickerDialog(it, dateSetListener,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show()
                }
            }
        })

        observe()
    }

    /**
     * Runs function at once when nothing changed. Otherwise it offers a save action and an
     * avatar-reset action, both of which receive function. When no context is attached, function
     * is not run at all.
     */
    fun showSaveDialog(function: () -> Unit) {
        context?.let {
            if (hasUnsavedChanges()) {
                showSaveProfileDialog(SavePetProfileAction(this, function), ResetAvatarAction(it, this, function))
            } else {
                function.invoke()
            }
        }
    }

    /**
     * Every observer here is bound to the view's lifecycle, so they stop when the view is
     * destroyed. loadMyProfile is called after the profile observer is registered, so its result
     * reaches that observer.
     */
    fun observe() {
        viewModel.species.observe(viewLifecycleOwner, object : Observer<List<Species>> {
            override fun onChanged(t: List<Species>?) {
                // A null list leaves the previous types in place.
                t?.let {
                    petTypes.clear()
                    for (species in t) {
                        petTypes.add(species.name)
                    }
                }
            }

        })

        // The form is filled only when a current pet with an id exists; otherwise the fields keep
        // their values, and setDatePickers still runs.
        profileViewModel.profile.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle = viewLifecycleOwner.lifecycle
        }, object : Observer<Profile> {
            override fun onChanged(t: Profile?) {
                t?.let { profile ->
                    context?.let { mContext ->
                        val petId = UserUtils.getCurrentPet(context as AppCompatActivity)?.id?.toInt()
                        petId?.let {

                            // With a medium avatar, its URL is remembered and loaded; without one,
                            // a placeholder drawable is shown.
                            profile.avatar?.medium?.let {

                                avatarURL = it
                                ImageUtils.loadAvatarWithThumb(mContext, profile.avatar, requireView().findViewById<ImageView>(R.id.img_avatar))
                            } ?: run {
                                requireView().findViewById<ImageView>(R.id.img_avatar)?.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_avatar_profile_lightgrey))


                            }


                            requireView().findViewById<EditText>(R.id.edit_name).setText(profile.name)
                            requireView().findViewById<EditText>(R.id.edit_username).setText(profile.username)
                            requireView().findViewById<EditText>(R.id.edit_bio).setText(profile.bio)
                            requireView().findViewById<CheckBox>(R.id.check_pet_rescued).isChecked = profile.isPetRescued
                            // Setting isChecked fires the memorial listener, which already shows
                            // or hides the death date field.
                            requireView().findViewById<CheckBox>(R.id.check_show_memorial).isChecked = profile.showPetMemorial
                            if (profile.showPetMemorial) {
                                requireView().findViewById<EditText>(R.id.edit_death_date).visible()
                            }
                            // A null date clears the field, so a date from an earlier profile does
                            // not remain.
                            profile.deceasedDate?.let {
                                requireView().findViewById<EditText>(R.id.edit_death_date).setText(DateTimeUtils.formatBirthDate(it))
                            } ?: run {
                                requireView().findViewById<EditText>(R.id.edit_death_date).setText(null)
                            }
                            profile.birthDate?.let {
                                requireView().findViewById<EditText>(R.id.edit_birthdate).setText(DateTimeUtils.formatBirthDate(it))
                            } ?: run {
                                requireView().findViewById<EditText>(R.id.edit_birthdate).setText(null)

                            }
                            // The comparison ignores case, so any casing of the localized unknown
                            // string turns the switch on; its listener then clears the breed
                            // field.
                            if (profile.breed.equals(getString(R.string.unknown), true)) {
                                requireView().findViewById<SwitchCompat>(R.id.switch_breed).isChecked = true
                            } else {
                                requireView().findViewById<EditText>(R.id.edit_breed).setText(profile.breed)
                            }
                            // A null gender leaves the radio group as it was.
                            profile.gender?.also {


                                when (it) {
                                    Gender.Female -> requireView().findViewById<RadioButton>(R.id.radio_female).isChecked = true
                                    Gender.Male -> requireView().findViewById<RadioButton>(R.id.radio_male).isChecked = true

                                }
                            }
                            requireView().findViewById<EditText>(R.id.edit_type).setText(profile.petType)
                            // postValue defers the update, so setDatePickers below still sees the
                            // old values. The birthDate and deceaseDate observers then rebuild the
                            // pickers with the loaded dates after the flags were reset, making
                            // these dates the new unchanged baseline.
                            birthDate.postValue(profile.birthDate)
                            deceaseDate.postValue(profile.deceasedDate)
                            isBirthDateDirty = false
                            isDeceasedDateDirty = false
                        }
                        setDatePickers()
                    }
                }
            }
        })
        profileViewModel.loadMyProfile()
        // Each date change rebuilds both pickers so that each one's bounds track the other date.
        birthDate.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle = viewLifecycleOwner.lifecycle
        }, object : Observer<Date> {
            override fun onChanged(t: Date?) {
                setDatePickers()
            }
        })
        deceaseDate.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle = viewLifecycleOwner.lifecycle
        }, object : Observer<Date> {
            override fun onChanged(t: Date?) {
                setDatePickers()
            }
        })
    }

    /**
     * Preselects the index of the current field text; indexOf gives -1 when the text is not in the
     * list, for example when the field is empty.
     */
    private fun showTypePicker(types: ArrayList<String>) {

        var defaultType = requireView().findViewById<EditText>(R.id.edit_type).text.toString()
        val pickdialog = TypePickerDialog.newInstance(types, types.indexOf(defaultType), getString(R.string.select_pet_type_title))
 .apply {
            setValueChangeListener(object : NumberPicker.OnValueChangeListener {
                // Writes the value on every scroll of the picker, not only on confirmation.
                override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
                    requireView().findViewById<EditText>(R.id.edit_type).setText(picker.displayedValues[newVal])
                    requireView().findViewById<EditText>(R.id.edit_type).requestFocus()
                }
            })
        }
// When no fragment manager is available, no dialog is shown.
fragmentManager?.let { pickdialog.show(it, TAG_PET_TYPE_PICKER) }

    }


    /**
     * Builds both dialogs anew on each call and replaces the click listeners on both date fields.
     * The birth picker opens at birthDate or today. The deceased picker opens at deceaseDate or
     * today, with a minimum of birthDate when one is known and a maximum of now.
     */
    private fun setDatePickers() {
        context?.let {
            val birthDateMaxCalendar = Calendar.getInstance()
             birthDate.value?.let {
               birthDateMaxCalendar.time = it
            }

            val deceaseMaxDateSetListener = object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                       dayOfMonth: Int) {
                    // A pick updates the calendar captured by this dialog, and then sets birthDate
                    // synchronously. That triggers setDatePickers, so the next dialog opens at the
                    // picked date and the deceased picker gets the new minimum.
                    birthDateMaxCalendar.set(Calendar.YEAR, year)
                    birthDateMaxCalendar.set(Calendar.MONTH, monthOfYear)
                    birthDateMaxCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    requireView().findViewById<EditText>(R.id.edit_birthdate).setText(DateTimeUtils.formatBirthDate(birthDateMaxCalendar.time))
                    // Marks the change for hasUnsavedChanges, because dates are not compared by
                    // text.
                    isBirthDateDirty = true
                    birthDate.value = birthDateMaxCalendar.time
                }
            }
            val maxDatePicker = DatePickerDialog(it, deceaseMaxDateSetListener,
                    birthDateMaxCalendar.get(Calendar.YEAR),
                    birthDateMaxCalendar.get(Calendar.MONTH),
                    birthDateMaxCalendar.get(Calendar.DAY_OF_MONTH))

            // The birth date can't be after the deceased date, or after today when there is none.
            maxDatePicker.datePicker.maxDate = deceaseDate.value?.time ?: Calendar.getInstance().time.time


            val deceaseMinDateCalendar = Calendar.getInstance()

            deceaseDate.value?.let {
                deceaseMinDateCalendar.time = it
            }
            val deceaseMinDateSetListener = object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                       dayOfMonth: Int) {
                    deceaseMinDateCalendar.set(Calendar.YEAR, year)
                    deceaseMinDateCalendar.set(Calendar.MONTH, monthOfYear)
                    deceaseMinDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    requireView().findViewById<EditText>(R.id.edit_death_date).setText(DateTimeUtils.formatBirthDate(deceaseMinDateCalendar.time))
                    // Marks the change for hasUnsavedChanges; setting deceaseDate then rebuilds
                    // the birth picker with this as its maximum.
                    isDeceasedDateDirty = true
                    deceaseDate.value = deceaseMinDateCalendar.time
                }
            }
            val minDatePicker = DatePickerDialog(it, deceaseMinDateSetListener,
                    deceaseMinDateCalendar.get(Calendar.YEAR),
                    deceaseMinDateCalendar.get(Calendar.MONTH),
                    deceaseMinDateCalendar.get(Calendar.DAY_OF_MONTH))

            // Without a birth date, the deceased picker has no minimum.
            birthDate.value?.let {
                minDatePicker.datePicker.minDate = it.time
            }
            minDatePicker.datePicker.maxDate = Calendar.getInstance().time.time
                    // Replaces the handler set in onViewCreated with one that opens the bounded
                    // dialog.
                    requireView()?.findViewById<EditText>(R.id.edit_birthdate)?.setOnClickListener(BirthDateOpenListener(maxDatePicker))
            requireView()?.findViewById<EditText>(R.id.edit_death_date)?.setOnClickListener(DeceasedOpenListener(minDatePicker))
        }




    }



    /**
     * Restores the bottom bar if requested, hides the keyboard and clears the stored last picture
     * path. It then calls ZoopixFragment's doBack directly, which skips this class's
     * unsaved-changes prompt.
     */
    fun exit() {
        if (showNavBottomOnExit) {
            (activity as? MainActivity)?.showBottomBar(true)
        }
        this.activity?.let {
            hideKeyboard(it)
        }
        // Passes null to the same call the crop result uses to store the cropped file's path.
        val path: String? = null
        context?.let {
            UserUtils.saveLastPicturePath(it, path)
        }
        super.doBack()
    }

    /**
     * Validates breed, then username, then name. Every failing field shows its error, and focus
     * goes to the last one that failed: with an empty breed and an empty name, both show errors
     * and the name field gets focus. For the username only the first failing rule is reported.
     */
    fun attemptSavePetProfile(function: () -> Unit) {
        context?.let { context ->


            (context as? AppCompatActivity)?.let { activity ->
                this.activity?.let {
                    hideKeyboard(it)
                }


                // Reset errors.
                requireView().findViewById<EditText>(R.id.edit_name).error = null
                requireView().findViewById<EditText>(R.id.edit_username).error = null
                // The button stays disabled unless validation fails further down, where it is
                // enabled again.
                requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = false
                requireView().findViewById<EditText>(R.id.edit_breed).error = null

                // Store values at the time of the save attempt.
                val name = requireView().findViewById<EditText>(R.id.edit_name).text.toString()
                val username = requireView().findViewById<EditText>(R.id.edit_username).text.toString()
                val bio = requireView().findViewById<EditText>(R.id.edit_bio).text.toString()
                val rescued = requireView().findViewById<CheckBox>(R.id.check_pet_rescued).isChecked
                val memorial = requireView().findViewById<CheckBox>(R.id.check_show_memorial).isChecked
                // Dates are sent as the formatted text in the fields, not as the LiveData values.
                val birthDate = requireView().findViewById<EditText>(R.id.edit_birthdate).text.toString()
                // Read even when the memorial box is unchecked, because hiding the field keeps its
                // text.
                val deathDate = requireView().findViewById<EditText>(R.id.edit_death_date).text.toString()
                var breed = requireView().findViewById<EditText>(R.id.edit_breed).text.toString()
                var petType = requireView().findViewById<EditText>(R.id.edit_type).text.toString()
                var gender: String? = null

                // Null when no radio button is checked, since checkedRadioButtonId is then -1 and
                // the lookup finds nothing. Sent as Gender's JSON value ("female", "male").
                gender = requireView().findViewById<RadioGroup>(R.id.radio_gender).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.radio_gender).checkedRadioButtonId)?.text?.toString()?.lowercase()

                var cancel = false
                var focusView: View? = null

                // With the switch on, the unknown string is sent whatever the field holds.
                if (requireView().findViewById<SwitchCompat>(R.id.switch_breed).isChecked) {
                    breed = getString(R.string.unknown)
                } else {
                    // isEmpty is used here, so a breed of only spaces passes, while the name check
                    // further down uses isBlank and would reject it.
                    if (breed.isEmpty()) {
                        requireView().findViewById<EditText>(R.id.edit_breed).error = getString(R.string.error_field_required)
                        focusView = requireView().findViewById<EditText>(R.id.edit_breed)
                        cancel = true
                    }
                }


                // Check for a valid username.
                if (username.isEmpty()) {

                    requireView().findViewById<EditText>(R.id.edit_username).error = getString(R.string.error_field_required)
                    focusView = requireView().findViewById<EditText>(R.id.edit_username)
                    cancel = true
                } else if (!ValidationUtils.startsWithTwoLetters(username)) {
                    requireView().findViewById<EditText>(R.id.edit_username).error = getString(R.string.error_invalid_username_start)
                    focusView = requireView().findViewById<EditText>(R.id.edit_username)
                    cancel = true
                } else if (!ValidationUtils.isUsernameLengthValid(username)) {
                    requireView().findViewById<EditText>(R.id.edit_username).error = getString(R.string.error_invalid_username_length)
                    focusView = requireView().findViewById<EditText>(R.id.edit_username)
                    cancel = true
                } else if (!ValidationUtils.isUsernameValid(username)) {
                    requireView().findViewById<EditText>(R.id.edit_username).error = getString(R.string.error_invalid_username)
                    focusView = requireView().findViewById<EditText>(R.id.edit_username)
                    cancel = true
                }

                // Check for a valid name.
                if (name.isBlank()) {
                    requireView().findViewById<EditText>(R.id.edit_name).error = getString(R.string.error_field_required)
                    focusView = requireView().findViewById<EditText>(R.id.edit_name)
                    cancel = true
                }

                if (cancel) {
                    // There was an error; don't attempt saving and focus the last
                    // form field with an error.
                    focusView?.requestFocus()
                    requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // save the profile.
                    showProgress(true)

                    // A missing pet id logs through Timber only when a tree is planted, then shows
                    // an error dialog and hides the progress spinner.
                    val petId = UserUtils.getCurrentPet(activity)?.id?.toInt()
                    petId?.let { currentPetId ->
                        profileViewModel.profile.value?.let {

                            // Runs in the background and receives function along with the
                            // validated values.
                            doAsync(task = SavePetProfileTask(activity, currentPetId, name, username, rescued, bio, breed, petType, gender, memorial, birthDate, deathDate, this, function))


                        }
                    } ?: run {
                        if (Timber.treeCount() > 0) {
                            Timber.wtf(null as Throwable?, "${javaClass.name} - currentPetId null when saving profile")
                        }
                        showErrorDialog(getString(R.string.error), getString(R.string.error_unexpected))
                        showProgress(false)
                    }
                }
            }
        }
    }







    /**
     * Runs on every resume, for example after returning from the crop screen, so the navigation
     * stays hidden while editing.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.setShowNavBottom(false)
        (activity as? MainActivity)?.showBottomBar(false)
    }

    /**
     * Restores the navigation only when requested and no sub-fragment is being opened. For
     * example, opening a sub-fragment with callingSubFragment true keeps the bar hidden once and
     * resets the flag, so the next pause restores it.
     */
    override fun onPause() {
        super.onPause()
        this.activity?.let {
            hideKeyboard(it)
        }

        (activity as? MainActivity)?.apply {
            if (showNavBottomOnExit && !callingSubFragment) {
                setShowNavBottom(true)
                showBottomBar(true)
            } else {
                if (callingSubFragment) {
                    callingSubFragment = false
                }
            }
        }
    }


    /**
     * Compares each field with the loaded profile through itemHasChanges. Rescued and memorial are
     * compared as "true"/"false" strings, and breed is compared in lower case after the unknown
     * substitution. Gender compares the enum constant's name with the radio text as is, without
     * lowercasing. Dates count through the dirty flags, and avatarChanged counts too. Before a
     * profile loads, this returns false.
     */
    fun hasUnsavedChanges(): Boolean {

             val name = requireView()?.findViewById<EditText>(R.id.edit_name)?.text.toString()
            val username = requireView()?.findViewById<EditText>(R.id.edit_username)?.text.toString()
            val bio = requireView()?.findViewById<EditText>(R.id.edit_bio)?.text.toString()
            val rescued = requireView()?.findViewById<CheckBox>(R.id.check_pet_rescued)?.isChecked
        val memorial = requireView()?.findViewById<CheckBox>(R.id.check_show_memorial)?.isChecked
        var breed = requireView().findViewById<EditText>(R.id.edit_breed).text.toString()
            if (requireView()?.findViewById<SwitchCompat>(R.id.switch_breed)?.isChecked!!){
                breed = getString(R.string.unknown)

            }
        var petType = requireView().findViewById<EditText>(R.id.edit_type).text.toString()
        var gender: String? = null

        gender = requireView().findViewById<RadioGroup>(R.id.radio_gender).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.radio_gender).checkedRadioButtonId)?.text?.toString()
            var dirty = false
            profileViewModel?.profile?.value?.let {
                dirty = itemHasChanges(it.name , name) || itemHasChanges(it.username , username) ||
                        itemHasChanges(it.bio , bio) || itemHasChanges(it.isPetRescued.toString(), rescued.toString()) ||  isBirthDateDirty  || isDeceasedDateDirty || itemHasChanges(it.showPetMemorial.toString(), memorial.toString()) || itemHasChanges(it.breed?.toLowerCase() , breed.toLowerCase()) || itemHasChanges(it.petType , petType) || itemHasChanges(it.gender?.name , gender) ||
                        avatarChanged
            }

        return dirty
    }

    /**
     * On confirmation, reloads the previous avatar URL into the image view to drop any cropped
     * preview, exits and records the edit_profile_cancelled event. With no changes it exits at
     * once.
     */
    override fun doBack() {
        if (hasUnsavedChanges()) {
            showExitDialog {
                context?.let {
                    ImageUtils.loadAvatar(it, avatarURL, requireView().findViewById<ImageView>(R.id.img_avatar))

                    exit()
                    AnalyticsUtils.trackCustomEvent("edit_profile_cancelled")
                }
            }
        } else {
            exit()
        }

    }

    override fun getContentName() = "edit_pet_profile"




    /**
     * A null stored value counts as changed only when the new text is non-blank: (null, "") and
     * (null, "  ") give false, while (null, "abc") gives true. A non-null value is compared
     * exactly, so ("", null) gives true.
     */
    private fun itemHasChanges(string: String?, otherString: String?): Boolean {
        return when (string) {
            null -> {
                when (otherString) {
                    null -> {
                        false
                    }
                    else -> !otherString.isBlank()
                }
            }
            else -> string != otherString
        }
    }

    /**
     * Request codes are handled only for RESULT_OK. Camera and gallery results go to cropImage,
     * and the crop result then comes back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                // Stores the cropped file's path and marks the avatar as changed. It then shows
                // the image circle-cropped in img_avatar as a preview.
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri

                    context?.let {
                        UserUtils.saveLastPicturePath(it, resultUri.path)
                    }

                    avatarChanged = true
                    Glide.with(this)
                            .load(resultUri)
                            .apply(RequestOptions.circleCropTransform())
                            .into(requireView().findViewById<ImageView>(R.id.img_avatar))
                }
                // Photo taken with the camera
                1 ->
                    cropImage(Uri.parse("file://" + SelectPictureUtil.currentPhotoPath))
                // Photo picked from the gallery
                0 ->
                    if (data != null && data.data != null) {
                        cropImage(data.data!!)
                    }
                // Returning from a screen that may have changed the current pet
                AddPetActivity.REQUEST_ADD_PET -> {
                    // Switches the activity to the pet stored as current, if there is one.
                    context?.let {
                        UserUtils.getCurrentPet(it)?.let {
                            (context as? MainActivity)?.switchPet(it)
                        }
                    }


                }
            }


        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            val result = CropImage.getActivityResult(data)
            val error = result.error

            // A crop error is only logged, and only when a Timber tree is planted; the form is
            // left unchanged.
            if (Timber.treeCount() > 0) Timber.e(error, "crop error " + error.message)
        }

    }

    /**
     * Opens the cropper from the host activity with an oval shape, a fixed aspect ratio and
     * guidelines off.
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
        // Clears the shared camera path so a later screen does not reuse this photo, but keeps it
        // while the activity is being recreated.
        if (isRemoving || activity?.isFinishing == true) SelectPictureUtil.currentPhotoPath = null
    }
}
