/*
 * Lets the user edit a pet's "about me" profile: website, birth place, hometown, nine relationship
 * fields and five favorites. onCreate reads the launch arguments and loads the profile through an
 * activity-scoped ProfileViewModel, and observe() copies each loaded Profile into the form. When a
 * relationship field gains focus, its text goes to the shared EditTextMentionsViewModel and the
 * user is sent to the mentions editor; a second observer writes the returned text back into fields
 * by view id. Saving validates the website, sends every field through MyPetsRepository, and then
 * exit() clears the shared mention state and leaves according to origin. Cancel and back first
 * compare the form with the loaded profile and ask for confirmation only when something differs.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ValidationUtils
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.EditTextMentionsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread

/**
 * Also a MainActivity.OnBackPressedListener, so back presses reach doBack below, which checks for
 * unsaved edits before leaving.
 */
class EditAboutMeFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    companion object {
        /**
         * Holds the name of an AddPetOrigin constant, not a display text; onCreate turns it back
         * into the enum with valueOf.
         */
        const val ARG_ORIGIN = "origin"
        /**
         * When true, onPause shows the bottom navigation again as the user leaves, unless they are
         * only going to the mentions editor.
         */
        const val ARG_SHOW_NAV_ON_EXIT = "show nav on exit"

        /**
         * Creates the fragment without arguments, so origin stays null and showNavBottomOnExit
         * stays false unless the caller sets arguments itself.
         */
        @JvmStatic
        fun newInstance() = EditAboutMeFragment()
    }

    /**
     * Null means no origin was passed, and exit() then takes its plain back path.
     */
    private var origin: AddPetOrigin? = null
    private var showNavBottomOnExit = false
    /**
     * Set just before the mentions editor opens and cleared by the next onPause. This tells a
     * temporary hop away apart from a real exit.
     */
    private var callingMentionsFragment = false

    /**
     * Both view models come from the activity, so they outlive this fragment and are shared with
     * the mentions editor and with whatever else the activity hosts.
     */
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var editTextWithMentionViewModel: EditTextMentionsViewModel

    /**
     * Tag under which SwitchPetDialog is added to the fragment manager.
     */
    val TAG_SWITCH_PET_DIALOG: String = "switchPet Dialog"

    /**
     * Call order matters here: arguments first, then the view models, then loadMyProfile.
     * observe(), run later from onCreateView, relies on both lateinit view models already being
     * set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            if (containsKey(ARG_ORIGIN)) {
                // valueOf throws IllegalArgumentException when the string matches no AddPetOrigin
                // constant, so callers must pass an exact constant name.
                origin = getString(ARG_ORIGIN)?.let { AddPetOrigin.valueOf(it) }
            }
            showNavBottomOnExit = getBoolean(ARG_SHOW_NAV_ON_EXIT, false)
        }

        // Handle UI for origin
        origin?.let {
            when (it) {
                // Only EditPet hides the bar at this point; onResume hides it again on every
                // resume, whatever the origin.
                AddPetOrigin.EditPet -> (context as? MainActivity)?.showBottomBar(false)
                else -> {}
            }
        }

        // If the fragment has no activity yet, this block is skipped, and the next line then fails
        // with UninitializedPropertyAccessException. The fragment must be attached before
        // onCreate.
        activity?.apply {
            profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
            editTextWithMentionViewModel = ViewModelProviders.of(this).get(EditTextMentionsViewModel::class.java)
        }

        // Starts the profile load. The result reaches the form only through the profile observer
        // registered in observe().
        profileViewModel.loadMyProfile()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Observers are registered here with viewLifecycleOwner. LiveData delivers only once that
        // owner is started, so the requireView() calls inside them run after the view exists.
        observe()
        return inflater.inflate(R.layout.fragment_edit_about_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txt_toolbar_title).text = getString(R.string.tab_about_me)

        // The save button is the only way into attemptSavePetProfile, which disables the button
        // until the save either fails or leaves the screen.
        requireView().findViewById<Button>(R.id.btn_save_profile).setOnClickListener {
            attemptSavePetProfile()
        }

        context?.apply {

            // The pet list is fetched off the main thread. Only the view changes are posted back
            // through uiThread.
            this@EditAboutMeFragment.doAsync {

                val myPets = MyPetsRepository.getMyPets(this@apply)

                // On a failed or null response, nothing is done, so the switch button keeps the
                // visibility set in the layout.
                if(myPets?.isSuccessful == true ) {
                    uiThread {
                        myPets.body()?.data?.let {
                            // With two or more pets the switch button is shown and wired up. With
                            // one pet or an empty list it is hidden.
                            if(it.size > 1) {

                                requireView().findViewById<ImageButton>(R.id.btn_switch_pet)?.visible()

                                //switchPet overlay
                                requireView().findViewById<ImageButton>(R.id.btn_switch_pet)?.setOnClickListener {

                                    val switchPetDialog = SwitchPetDialog()
                                    val bundle = Bundle()
                                    // Tells the dialog not to offer adding a pet from this screen.
                                    bundle.putBoolean("show add pet", false)
                                    switchPetDialog.arguments = bundle
                                    switchPetDialog.show(fragmentManager, TAG_SWITCH_PET_DIALOG)
                                    AnalyticsUtils.trackCustomEventSwitchPet("edit_about_me")

                                }
                            }
                            else {
                                // Gone rather than invisible, so the button takes up no space in
                                // the toolbar.
                                requireView().findViewById<ImageButton>(R.id.btn_switch_pet)?.gone()
                            }
                        }
                    }
                }
            }
        }

        // Cancel and back use the same confirmation flow. Unlike doBack, cancel records
        // "about_me_cancelled" even when nothing changed.
        requireView().findViewById<ImageButton>(R.id.btn_toolbar_cancel).setOnClickListener {
            if (hasUnsavedChanges()) {
                showExitDialog {
                    exit()
                    AnalyticsUtils.trackCustomEvent("about_me_cancelled")
                }
            } else {
                exit()
                AnalyticsUtils.trackCustomEvent("about_me_cancelled")
            }
        }

        (activity as? AppCompatActivity)?.apply {

            // The nine relationship fields below each get the same listener. Gaining focus stores
            // the EditText and its current text in the shared view model, then opens the mentions
            // editor. Typing into these fields therefore happens in that editor, not here.
            requireView().findViewById<EditText>(R.id.edit_mom).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    // Must be set before navigating, because navigating pauses this fragment and
                    // onPause reads the flag.
                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

                requireView().findViewById<EditText>(R.id.edit_dad).setOnFocusChangeListener { v, hasFocus ->
                    if (v is EditText && hasFocus) {

                        callingMentionsFragment = true
                        editTextWithMentionViewModel.view.value = v
                        editTextWithMentionViewModel.value.value = v.text.toString()
                        NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                    }
                }

            requireView().findViewById<EditText>(R.id.edit_siblings).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_cousins).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_significant_others).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_girlfriend).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_boyfriend).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_best_friend).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_friends).setOnFocusChangeListener { v, hasFocus ->
                if (v is EditText && hasFocus) {

                    callingMentionsFragment = true
                    editTextWithMentionViewModel.view.value = v
                    editTextWithMentionViewModel.value.value = v.text.toString()
                    NavigatorUtils.navigateToEditTextWithMentions(this@apply)
                }
            }
        }

    }

    /**
     * Hides the bottom navigation every time the fragment becomes visible, including on the return
     * from the mentions editor.
     */
    override fun onResume() {
        super.onResume()

        (activity as? MainActivity)?.apply {
            setShowNavBottom(false)
            showBottomBar(false)
        }
    }

    /**
     * The keyboard is hidden on every pause, whatever the reason for it.
     */
    override fun onPause() {
        super.onPause()

        activity?.apply {
            SystemUtils.hideKeyboard(this)
        }

        (activity as? MainActivity)?.apply {
            // Example: with showNavBottomOnExit true, focusing edit_mom sets the flag, so this
            // pause only clears it and the bar stays hidden. A later pause while leaving finds the
            // flag false and restores the bar.
            if(showNavBottomOnExit && !callingMentionsFragment) {
                setShowNavBottom(true)
                showBottomBar(true)
            }
            else if(callingMentionsFragment){
                callingMentionsFragment = false
            }
        }
    }

    /**
     * Must run after onCreate has set both view models. It is public, but onCreateView is the only
     * caller shown.
     */
    fun observe() {
        // The fields are filled only when a current pet with an id exists. Each new Profile value
        // overwrites whatever is in the form, edits included.
        profileViewModel.profile.observe(viewLifecycleOwner, Observer<Profile> {
            it?.apply {
                context?.let { context ->
                    UserUtils.getCurrentPet(context)?.id?.let { _ ->
                        ImageUtils.loadAvatarWithThumb(context, avatar, requireView().findViewById(R.id.img_pet_avatar))
                        // The name is shown in a formatted string resource and is read-only here;
                        // it is neither saved nor checked by hasUnsavedChanges.
                        requireView().findViewById<TextView>(R.id.txt_name).text = getString(R.string.pet_profile_name, name)

                        requireView().findViewById<EditText>(R.id.edit_website).setText(website)
                        requireView().findViewById<EditText>(R.id.edit_birthplace).setText(birthPlace)
                        requireView().findViewById<EditText>(R.id.edit_hometown).setText(hometown)

                        requireView().findViewById<EditText>(R.id.edit_mom).setText(mom)
                        requireView().findViewById<EditText>(R.id.edit_dad).setText(dad)
                        requireView().findViewById<EditText>(R.id.edit_siblings).setText(siblings)
                        requireView().findViewById<EditText>(R.id.edit_cousins).setText(cousins)
                        requireView().findViewById<EditText>(R.id.edit_significant_others).setText(significantOthers)
                        requireView().findViewById<EditText>(R.id.edit_girlfriend).setText(girlFriend)
                        requireView().findViewById<EditText>(R.id.edit_boyfriend).setText(boyFriend)
                        requireView().findViewById<EditText>(R.id.edit_friends).setText(friends)
                        requireView().findViewById<EditText>(R.id.edit_best_friend).setText(bestFriend)

                        requireView().findViewById<EditText>(R.id.edit_favorite_place).setText(favoritePlace)
                        requireView().findViewById<EditText>(R.id.edit_favorite_activity).setText(favoriteActivity)
                        requireView().findViewById<EditText>(R.id.edit_favorite_food).setText(favoriteFood)
                        requireView().findViewById<EditText>(R.id.edit_favorite_treat).setText(favoriteTreat)
                        requireView().findViewById<EditText>(R.id.edit_favorite_toy).setText(favoriteToy)
                    }
                }
            }
        })

        // Keys are used as view ids and values as the text for those fields. Each entry is applied
        // on every emission until exit() clears the map.
        editTextWithMentionViewModel.mapOfValues.observe(viewLifecycleOwner, Observer<HashMap<Int, String>> {

            it?.apply {

                for((k, v ) in this) {

                    // The lookup goes through the activity rather than this fragment's view, so it
                    // finds any EditText with that id in the whole activity.
                    activity?.findViewById<EditText>(k)?.setText(v)
                }
            }
        })
    }

    /**
     * Clearing the activity-scoped mention state first keeps stale texts and views from being
     * replayed into the next editor screen that observes them.
     */
    fun exit() {
        editTextWithMentionViewModel.mapOfValues.value?.clear()
        editTextWithMentionViewModel.view.value = null
        editTextWithMentionViewModel.value.value = null

        // SignUp restarts MainActivity on a cleared task with origin SignUp and finishes
        // AddPetActivity. AddPet returns RESULT_OK with an empty Intent to the caller. Any other
        // origin, including null, goes back through the base class.
        when (origin) {
            AddPetOrigin.SignUp -> {
                context?.apply {
                    startActivity(intentFor<MainActivity>("origin" to AddPetOrigin.SignUp.name).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
                (activity as? AddPetActivity)?.finish()
            }
            AddPetOrigin.AddPet -> {
                (activity as? AddPetActivity)?.setResult(Activity.RESULT_OK, Intent())
                (activity as? AddPetActivity)?.finish()
            }
            else -> {
                activity?.hideKeyboard()
                // Calls ZoopixFragment's doBack, not this class's override, so the unsaved-changes
                // check is not repeated.
                super.doBack()
            }
        }
    }

    /**
     * Keyboard hidden, button disabled, then every field read. The website is the only field
     * validated before the upload.
     */
    private fun attemptSavePetProfile() {
        activity?.apply {
            SystemUtils.hideKeyboard(this)
        }

        requireView().findViewById<Button>(R.id.btn_save_profile).apply {
            isEnabled = false
        }

        context?.apply {
            // With no current pet id, nothing is sent and the method ends here.
            val petId = UserUtils.getCurrentPet(this)?.id
            petId?.let {
                showProgress(true)

                // Within this block, `this`, `text` and `error` refer to the website EditText,
                // while `this@apply` is the Context passed to the repository.
                with(requireView().findViewById<EditText>(R.id.edit_website)) {
                    val website = text.toString()

                    val birthPlace = requireView().findViewById<EditText>(R.id.edit_birthplace).text.toString()
                    val hometown = requireView().findViewById<EditText>(R.id.edit_hometown).text.toString()

                    val mom = requireView().findViewById<EditText>(R.id.edit_mom).text.toString()
                    val dad = requireView().findViewById<EditText>(R.id.edit_dad).text.toString()
                    val siblings = requireView().findViewById<EditText>(R.id.edit_siblings).text.toString()
                    val cousins = requireView().findViewById<EditText>(R.id.edit_cousins).text.toString()
                    val significantOthers = requireView().findViewById<EditText>(R.id.edit_significant_others).text.toString()
                    val girlfriend = requireView().findViewById<EditText>(R.id.edit_girlfriend).text.toString()
                    val boyfriend = requireView().findViewById<EditText>(R.id.edit_boyfriend).text.toString()
                    val bestFriend = requireView().findViewById<EditText>(R.id.edit_best_friend).text.toString()
                    val friends = requireView().findViewById<EditText>(R.id.edit_friends).text.toString()

                    val favoritePlace= requireView().findViewById<EditText>(R.id.edit_favorite_place).text.toString()
                    val favoriteActivity = requireView().findViewById<EditText>(R.id.edit_favorite_activity).text.toString()
                    val favoriteFood = requireView().findViewById<EditText>(R.id.edit_favorite_food).text.toString()
                    val favoriteTreat = requireView().findViewById<EditText>(R.id.edit_favorite_treat).text.toString()
                    val favoriteToy = requireView().findViewById<EditText>(R.id.edit_favorite_toy).text.toString()

                    var cancel = false
                    var focusView: View? = null

                    // Check for a valid website.
                    if (website.isNotBlank() && !ValidationUtils.isUrlValid(website)) {
                        // Shows the error on the website field itself. A blank website skips this
                        // check and is saved as an empty string.
                        error = getString(R.string.error_invalid_url)
                        focusView = this
                        cancel = true
                    }

                    // Validation failure undoes the save setup: focus moves to the bad field, the
                    // button is enabled again and the progress is hidden.
                    if (cancel) {
                        focusView?.requestFocus()

                        requireView().findViewById<Button>(R.id.btn_save_profile).apply {
                            isEnabled = true
                        }

                        showProgress(false)
                    } else {
                        // Success and failure arrive through the two lambdas. The second one
                        // handles a thrown error rather than an unsuccessful response.
                        MyPetsRepository.updatePetAbout(this@apply, petId, website, birthPlace, hometown,
                            mom, dad, siblings, cousins, significantOthers, girlfriend, boyfriend, bestFriend, friends,
                            favoritePlace, favoriteActivity, favoriteTreat, favoriteToy, favoriteFood,{ response ->
                            when {
                                response.isSuccessful -> {
                                    // postValue hands the saved profile to the observers
                                    // asynchronously, so exit() below runs before the new value
                                    // reaches them.
                                    profileViewModel.profile.postValue(response.body()?.profile)
                                    exit()
                                    AnalyticsUtils.trackCustomEvent("about_me_edited")
                                }
                                // An unsuccessful response is ignored if the fragment has lost its
                                // context. Otherwise the progress is hidden and the button
                                // enabled, so the user can try again.
                                this@EditAboutMeFragment.context != null -> {
                                    showProgress(false)
                                    requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                                }
                            }
                        }, { throwable ->
                            // The error dialog is shown only for a throwable with a message.
                            if (this@EditAboutMeFragment.context != null) {
                                throwable.message?.let { message ->
                                    showErrorDialog(getString(R.string.validation_error), message)
                                }
                                // Runs whether or not the throwable has a message, so the button
                                // always comes back while the fragment is attached.
                                showProgress(false)
                                requireView().findViewById<Button>(R.id.btn_save_profile).isEnabled = true
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Reads all seventeen editable fields and compares each with the loaded profile. The || chain
     * stops at the first difference.
     */
    fun hasUnsavedChanges(): Boolean {

        with(requireView()) {

            val website = findViewById<EditText>(R.id.edit_website).text.toString()
            val birthPlace = findViewById<EditText>(R.id.edit_birthplace).text.toString()
            val hometown = findViewById<EditText>(R.id.edit_hometown).text.toString()

            val mom = findViewById<EditText>(R.id.edit_mom).text.toString()
            val dad = findViewById<EditText>(R.id.edit_dad).text.toString()
            val siblings = findViewById<EditText>(R.id.edit_siblings).text.toString()
            val cousins = findViewById<EditText>(R.id.edit_cousins).text.toString()
            val significantOthers = findViewById<EditText>(R.id.edit_significant_others).text.toString()
            val girlfriend = findViewById<EditText>(R.id.edit_girlfriend).text.toString()
            val boyfriend = findViewById<EditText>(R.id.edit_boyfriend).text.toString()
            val bestFriend = findViewById<EditText>(R.id.edit_best_friend).text.toString()
            val friends = findViewById<EditText>(R.id.edit_friends).text.toString()

            val favoritePlace = findViewById<EditText>(R.id.edit_favorite_place).text.toString()
            val favoriteActivity= findViewById<EditText>(R.id.edit_favorite_activity).text.toString()
            val favoriteFood = findViewById<EditText>(R.id.edit_favorite_food).text.toString()
            val favoriteTreat = findViewById<EditText>(R.id.edit_favorite_treat).text.toString()
            val favoriteToy = findViewById<EditText>(R.id.edit_favorite_toy).text.toString()

            // When no profile has loaded, this block is skipped and the method falls through to
            // return false, so leaving needs no confirmation.
            profileViewModel.profile.value?.apply {
                return itemHasChanges(this.website, website) ||
                        itemHasChanges(this.birthPlace, birthPlace) ||
                        itemHasChanges(this.hometown, hometown) ||
                        itemHasChanges(this.mom, mom) ||
                        itemHasChanges(this.dad, dad) ||
                        itemHasChanges(this.siblings, siblings) ||
                        itemHasChanges(this.cousins, cousins) ||
                        itemHasChanges(this.significantOthers, significantOthers) ||
                        itemHasChanges(this.girlFriend, girlfriend) ||
                        itemHasChanges(this.boyFriend, boyfriend) ||
                        itemHasChanges(this.bestFriend, bestFriend) ||
                        itemHasChanges(this.friends, friends) ||
                        itemHasChanges(this.favoritePlace, favoritePlace) ||
                        itemHasChanges(this.favoriteActivity, favoriteActivity) ||
                        itemHasChanges(this.favoriteFood, favoriteFood) ||
                        itemHasChanges(this.favoriteTreat, favoriteTreat) ||
                        itemHasChanges(this.favoriteToy, favoriteToy)
            }
        }
        return false
    }

    /**
     * Back behaves like cancel but records "about_me_cancelled" only when the user confirms
     * discarding changes.
     */
    override fun doBack() {
        if (hasUnsavedChanges()) {
            showExitDialog {
                exit()
                AnalyticsUtils.trackCustomEvent("about_me_cancelled")
            }
        }
        else {
            // With nothing changed, this leaves with no analytics event.
            exit()
        }
    }

    /**
     * A missing value counts as changed only if the user typed something non-blank, while a
     * present value counts as changed on any difference in text.
     */
    private fun itemHasChanges(original: String?, edited: String?): Boolean {
        // Example: original null and edited "" or "  " gives false; null and "Rex" gives true.
        return if (original == null) {
            if (edited == null) {
                false
            } else {
                edited.isNotBlank()
            }
        } else {
            // Exact string comparison: "Paris" against "Paris " gives true, and "" against ""
            // gives false.
            original != edited
        }
    }

    /**
     * Same label that is passed to trackCustomEventSwitchPet in onViewCreated.
     */
    override fun getContentName() = "edit_about_me"
}
