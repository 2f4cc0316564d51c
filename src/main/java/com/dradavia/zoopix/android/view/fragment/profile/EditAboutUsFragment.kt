/*
 * Lets the user edit the business "about" details of the current pet's profile and save them
 * through MyPetsRepository. onViewCreated wires the buttons and calls observe, which fills the
 * text fields from the activity-scoped ProfileViewModel and loads business type choices from a
 * fragment-scoped AddBusinessViewModel. Saving reads every field and sends them in one update. It
 * then posts the returned profile back into the shared view model and leaves. Cancel and back
 * instead compare the fields with that profile and ask before discarding edits. The bottom
 * navigation bar is hidden while the screen is shown and restored on pause only when the launch
 * argument asks for it.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.FoundedPickerDialog
import com.dradavia.zoopix.android.view.fragment.dialog.TypePickerDialog
import com.dradavia.zoopix.android.view.viewmodel.AddBusinessViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

/**
 * Implements MainActivity.OnBackPressedListener so that the activity's back press reaches doBack
 * below, which runs the same unsaved-changes check as the toolbar cancel button.
 */
class EditAboutUsFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {
    /**
     * Set once from ARG_SHOW_NAV_ON_EXIT in onCreate. It is false by default, so the bottom bar
     * stays hidden after leaving unless the caller passed true.
     */
    private var showNavBottomOnExit = false
    override fun getContentName() = "edit about us"

    private lateinit var profileViewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            showNavBottomOnExit = getBoolean(ARG_SHOW_NAV_ON_EXIT, false)
        }
        (context as? MainActivity)?.showBottomBar(false)

        // Scoped to the activity rather than this fragment, so the profile it holds is shared with
        // other screens of the same activity, and the value posted after a successful save is
        // visible to them.
        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txt_toolbar_title).apply {
            text = getString(R.string.tab_about_us)
        }

        requireView().findViewById<Button>(R.id.btn_save_profile).apply {
            setOnClickListener {
                attemptSaveBusinessProfile()
            }
        }
        requireView().findViewById<ImageButton>(R.id.btn_toolbar_cancel).apply {
            setOnClickListener {
                if (hasUnsavedChanges()) {
                    showExitDialog { exit() }
                } else {
                    exit()
                }
            }
        }
        observe()
    }

    /**
     * Hides the bar again on every resume, since onPause may have turned it back on.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            setShowNavBottom(false)
            showBottomBar(false)
        }
    }

    /**
     * Runs on leaving as well as on plain pauses; the bar is only restored here when the caller
     * asked for it.
     */
    override fun onPause() {
        super.onPause()
        activity?.apply {
            SystemUtils.hideKeyboard(this)
        }
        (activity as? MainActivity)?.apply {
            if (showNavBottomOnExit) {
                setShowNavBottom(true)
                showBottomBar(true)
            }
        }
    }

    /**
     * Must run after the view exists, since every step looks up views with requireView; it is
     * called from onViewCreated.
     */
    fun observe() {
        val petTypes = ArrayList<String>()
        // Replaced by the business type listener set right below
        requireView().findViewById<EditText>(R.id.edit_type).setOnClickListener {
            if (petTypes.size != 0) {
                showTypePicker(petTypes)
            }
        }
        val bTypes = ArrayList<String>()
        // Reads bTypes at click time, so taps before the first list arrives open nothing.
        requireView().findViewById<EditText>(R.id.edit_type).setOnClickListener {
            if (bTypes.size != 0) {
                showTypePicker(bTypes)
            }
        }
        // Scoped to this fragment, unlike the activity-scoped profileViewModel, and
        // loadBusinessTypes is asked for the list each time observe runs.
        viewModel = ViewModelProviders.of(this).get(AddBusinessViewModel::class.java)
        // The observer is tied to the view's lifecycle, so it stops when the view is destroyed;
        // each emitted list is appended to bTypes.
        viewModel.bTypes.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            it?.apply {
                bTypes.addAll(it)
            }
        })
        viewModel.loadBusinessTypes()

        requireView().findViewById<EditText>(R.id.edit_biz_founded).setOnClickListener {
            showFoundedPicker()
        }
        // Fills the fields only when a current pet with an id exists; otherwise they stay as
        // inflated.
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer { profile ->
            profile?.apply {
                context?.let { mContext ->
                    val pet = UserUtils.getCurrentPet(context as AppCompatActivity)
                    pet?.id?.let {
                        ImageUtils.loadAvatarWithThumb(mContext, avatar, requireView().findViewById(R.id.img_pet_avatar))

                        requireView().findViewById<TextView>(R.id.txt_name).apply {
                            text = getString(R.string.pet_profile_name, profile.name)
                        }
                        requireView().findViewById<EditText>(R.id.edit_about).apply {
                            setText(businessAbout)
                        }
                        requireView().findViewById<EditText>(R.id.edit_services).apply {
                            setText(businessServices)
                        }
                        // A founded year of 0 leaves the field blank, which hasUnsavedChanges
                        // treats as the same state as a stored 0.
                        if (businessFounded > 0) {
                            requireView().findViewById<EditText>(R.id.edit_biz_founded).apply {
                                setText(businessFounded.toString())
                            }
                        }
                        requireView().findViewById<EditText>(R.id.edit_type).apply {
                            setText(businessType)
                        }
                        requireView().findViewById<EditText>(R.id.edit_founder).apply {
                            setText(businessFounder)
                        }
                        requireView().findViewById<EditText>(R.id.edit_cofounders).apply {
                            setText(businessCoFounders)
                        }
                        requireView().findViewById<EditText>(R.id.edit_president).apply {
                            setText(businessPresident)
                        }
                        requireView().findViewById<EditText>(R.id.edit_history).apply {
                            setText(businessHistory)
                        }
                        requireView().findViewById<EditText>(R.id.edit_mission).apply {
                            setText(businessMission)
                        }
                        requireView().findViewById<EditText>(R.id.edit_partners).apply {
                            setText(businessPartners)
                        }
                    }
                }
            }
        })
        // Loading after the observer is attached lets the result fill the fields through that
        // observer.
        profileViewModel.loadMyProfile()
    }

    private fun showTypePicker(types: ArrayList<String>) {
        // The current text is located in the list by indexOf, which gives -1 when the text is
        // empty or not among the types.
        val typePicker =
            TypePickerDialog.newInstance(
                types,
                types.indexOf(requireView().findViewById<EditText>(R.id.edit_type).text.toString()),
                getString(R.string.select_business_type_title))
        // newVal indexes the picker's displayed values, so the chosen type's text, not its index,
        // is written into the field.
        typePicker.setValueChangeListener(NumberPicker.OnValueChangeListener { picker, _, newVal ->
            requireView().findViewById<EditText>(R.id.edit_type).setText(picker.displayedValues[newVal])
            requireView().findViewById<EditText>(R.id.edit_type).requestFocus()
        })
        typePicker.show(fragmentManager, TAG_BIZ_TYPE_PICKER)
    }

    private fun showFoundedPicker() {
        val foundedPicker =
            FoundedPickerDialog()
        // Writing the chosen year also moves focus on to the services field.
        foundedPicker.setValueChangeListener(NumberPicker.OnValueChangeListener { _, _, newVal ->
            requireView().findViewById<EditText>(R.id.edit_biz_founded).setText(newVal.toString())
            requireView().findViewById<EditText>(R.id.edit_services).requestFocus()
        })
        // A blank field keeps the dialog's default selection. Otherwise the text is parsed with
        // toInt, so it must hold only a decimal integer, as the picker and the profile observer
        // write it.
        requireView().findViewById<EditText>(R.id.edit_biz_founded).let {
            if (!it.text.toString().isBlank()) {
                foundedPicker.setSelected(it.text.toString().toInt())
            }
        }
        foundedPicker.show(fragmentManager, TAG_FOUNDED_PICKER)
    }

    /**
     * Calls super.doBack() rather than this class's doBack, which would run the unsaved-changes
     * check again and could show the exit dialog a second time.
     */
    internal fun exit() {
        activity?.apply { hideKeyboard() }
        super.doBack()
    }

    /**
     * Does nothing when there is no context or no current pet id. Otherwise the save button stays
     * disabled and progress stays shown until the request either succeeds, when the screen closes,
     * or fails, when both are reset.
     */
    private fun attemptSaveBusinessProfile() {
        val appCompatActivity = activity as AppCompatActivity
        SystemUtils.hideKeyboard(appCompatActivity)
        context?.let { mContext ->
            val pet = UserUtils.getCurrentPet(mContext)
            pet?.id?.let { currentPetId ->
                showProgress(true)
                requireView().findViewById<Button>(R.id.btn_save_profile).apply {
                    isEnabled = false
                }
                val about =
                    requireView().findViewById<EditText>(R.id.edit_about).text.toString()
                val services =
                    requireView().findViewById<EditText>(R.id.edit_services).text.toString()
                val type =
                    requireView().findViewById<EditText>(R.id.edit_type).text.toString()
                // A blank founded field is sent as null rather than a number; for example an empty
                // field sends null and "1998" sends 1998.
                val founded = if (requireView().findViewById<EditText>(R.id.edit_biz_founded).text.toString().isBlank()) null else requireView().findViewById<EditText>(R.id.edit_biz_founded).text.toString().toInt()
                val president =
                    requireView().findViewById<EditText>(R.id.edit_president).text.toString()
                val founder =
                    requireView().findViewById<EditText>(R.id.edit_founder).text.toString()
                val cofounders =
                    requireView().findViewById<EditText>(R.id.edit_cofounders).text.toString()
                val history =
                    requireView().findViewById<EditText>(R.id.edit_history).text.toString()
                val mission =
                    requireView().findViewById<EditText>(R.id.edit_mission).text.toString()
                val partners =
                    requireView().findViewById<EditText>(R.id.edit_partners).text.toString()
                MyPetsRepository.updateBusinessAbout(
                    mContext, currentPetId,
                    about, services, type, founded, president, founder, cofounders, history, mission, partners,
                    {
                        // On success the returned profile replaces the shared one, so
                        // hasUnsavedChanges and other observers see the saved values. The two
                        // posting flags kept by UserUtils are cleared before leaving.
                        if (it.isSuccessful) {
                            profileViewModel.profile.postValue(it.body()?.profile)
                            UserUtils.removeCanPostToNeedsLove(mContext)
                            UserUtils.removeCanPostToZoopermart(mContext)
                            exit()
                        } else {
                            // A response that is not successful shows no message; it only hides
                            // progress and restores the button so the user can retry.
                            showProgress(false)
                            requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                        }
                    },
                    {
                        // On failure the error dialog appears only when the throwable has a
                        // message; the button and progress are reset either way.
                        it.message?.let {
                            showErrorDialog(getString(R.string.validation_error), it)
                        }
                        showProgress(false)
                        requireView().findViewById<Button>(R.id.btn_save_profile).apply {
                            isEnabled = true
                        }
                    }
                )
            }
        }
    }

    /**
     * Called for the activity's back press; mirrors the toolbar cancel handler.
     */
    override fun doBack() {
        if (hasUnsavedChanges()) {
            showExitDialog { exit() }
        } else {
            exit()
        }
    }

    /**
     * Reads the same fields as attemptSaveBusinessProfile and compares each with the profile last
     * loaded or posted. With no profile loaded it returns false, so leaving then does not prompt.
     */
    internal fun hasUnsavedChanges(): Boolean {
        val about =
            requireView().findViewById<EditText>(R.id.edit_about).text.toString()
        val services =
            requireView().findViewById<EditText>(R.id.edit_services).text.toString()
        val type =
            requireView().findViewById<EditText>(R.id.edit_type).text.toString()
        val founded = if (requireView().findViewById<EditText>(R.id.edit_biz_founded).text.toString().isBlank()) null else requireView().findViewById<EditText>(R.id.edit_biz_founded).text.toString().toInt()
        val president =
            requireView().findViewById<EditText>(R.id.edit_president).text.toString()
        val founder =
            requireView().findViewById<EditText>(R.id.edit_founder).text.toString()
        val cofounders =
            requireView().findViewById<EditText>(R.id.edit_cofounders).text.toString()
        val history =
            requireView().findViewById<EditText>(R.id.edit_history).text.toString()
        val mission =
            requireView().findViewById<EditText>(R.id.edit_mission).text.toString()
        val partners =
            requireView().findViewById<EditText>(R.id.edit_partners).text.toString()
        // Founded years are compared as strings with 0 mapped to null. A stored 0 and a blank
        // field give "null" and "null", which are equal. A stored 2010 and a blank field give
        // "2010" and "null", a change, while a stored 2010 and "2010" match.
        return profileViewModel.profile.value?.let {
            itemHasChanges(it.businessAbout, about) ||
                    itemHasChanges(it.businessServices, services) ||
                    itemHasChanges(it.businessType, type) ||
                    itemHasChanges((if (it.businessFounded == 0) null else it.businessFounded).toString(), founded.toString()) ||
                    itemHasChanges(it.businessPresident, president) ||
                    itemHasChanges(it.businessFounder, founder) ||
                    itemHasChanges(it.businessCoFounders, cofounders) ||
                    itemHasChanges(it.businessHistory, history) ||
                    itemHasChanges(it.businessMission, mission) ||
                    itemHasChanges(it.businessPartners, partners)
        } ?: false
    }

    /**
     * A null original counts as changed only when the edit has non-blank text, so null against ""
     * or "  " is unchanged. A non-null original is compared exactly, so "" against "  " is a
     * change.
     */
    private fun itemHasChanges(original: String?, edited: String?): Boolean {
        return if (original == null) {
            edited?.isNotBlank() ?: false
        } else {
            original != edited
        }
    }

    /**
     * Fragment manager tags for the two picker dialogs.
     */
    val TAG_BIZ_TYPE_PICKER = "biz type picker"
    val TAG_FOUNDED_PICKER = "biz founded picker"

    private lateinit var viewModel: AddBusinessViewModel

    companion object {

        /**
         * Key for the Boolean argument read in onCreate; newInstance sets no arguments, so
         * instances it creates use false.
         */
        const val ARG_SHOW_NAV_ON_EXIT = "show nav on exit"

        @JvmStatic
        fun newInstance() =
            EditAboutUsFragment()
    }
}
