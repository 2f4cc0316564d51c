/*
 * Runs the pet "about" step of sign-up, where the user enters species, name, breed and a rescued
 * flag. It shares an activity-scoped AddPetViewModel: the species list loaded on view creation
 * fills the species autocomplete, and each edit of the species text reloads the breed autocomplete
 * for the matching species. The Next button reads the trimmed fields and validates them on a
 * background thread through ValidationRepository. If the form is valid, it posts the values into
 * the view model and navigates; otherwise it shows per-field errors. Back press asks for
 * confirmation, then clears the view model and logs the user out.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Breed
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.ValidationRepository
import com.dradavia.zoopix.android.room.api.Resource
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.SpeciesAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AddPetViewModel

import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TellUsAboutYouFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {
    /**
     * Species names currently shown in the species adapter; compared with each new emission so the
     * adapter is rebuilt only when the list really changes.
     */
    private var petTypes: List<String> = arrayListOf()
    /**
     * Breed names currently shown in the breed adapter; compared together with the adapter's
     * presence to decide whether the breed adapter must be rebuilt.
     */
    private var breedTypes: List<String> = arrayListOf()
    /**
     * Assigned in onCreate only when an activity is attached; if it never is, any later access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: AddPetViewModel
    /**
     * Breeds source for the species currently typed, kept so its observers can be removed before
     * loading breeds for a different species; otherwise an older request could still fill the
     * breed field.
     */
    private var breedsData: LiveData<Resource<List<Breed>>>? = null

    override fun getContentName() = "add_profile"

    /**
     * On confirmation the cleanup runs only when the context is an AppCompatActivity; in any other
     * context the dialog closes without clearing, tracking or logging out.
     */
    override fun doBack() {
        showExitDialog(R.string.title_exit_add_profile, R.string.message_exit_add_profile, R.string.button_cancel_exit_add_profile, R.string.button_exit_add_profile) {
            (context as? AppCompatActivity)?.let {
                viewModel.clear()
                AnalyticsUtils.trackCustomEvent("closed create pet about")
                UserUtils.logout(it)
            }
        }
    }

    /**
     * The view model is taken from the activity's provider, so every fragment of the same activity
     * gets the same instance and the values posted here are visible to the next screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(AddPetViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_tell_us_about_you, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no context, no species are loaded, the species adapter is never set, and the text
        // watcher below finds no species to match.
        context?.let {
            // The observer is bound to the view's lifecycle, so it is removed when the view is destroyed.
            viewModel.getSpecies(it)?.observe(viewLifecycleOwner, Observer { response ->
                response?.let { resource ->
                    viewModel.species.postValue(resource.data)

                    // A null or empty species list becomes an empty name list, which is then
                    // skipped by the check below.
                    val data = resource.data?.map { species -> species.name }
                    val newData = if (data.isNullOrEmpty()) {
                        arrayListOf()
                    } else {
                        data
                    }

                    // An empty list or one equal to the current names leaves the existing adapter
                    // and listeners untouched, so repeated emissions don't reset the dropdown
                    // while the user is picking.
                    if (newData.isNotEmpty() && petTypes != newData) {
                        petTypes = newData

                        context?.let { ctx ->
                            val adapter = SpeciesAdapter(ctx, R.layout.picker_item_lightblue, petTypes)

                            requireView().findViewById<AutoCompleteTextView>(R.id.edit_type)?.setAdapter(adapter)

                            val editSpecies = requireView().findViewById<AutoCompleteTextView>(R.id.edit_type)
                            // If the species field already has focus when the list arrives, the
                            // dropdown opens at once instead of waiting for the next touch.
                            if (editSpecies != null && editSpecies.hasFocus()) {
                                requireView().findViewById<AutoCompleteTextView>(R.id.edit_type)?.showDropDown()
                            }

                            // On finger down the species error is hidden and the dropdown is
                            // forced open; returning false lets the field still take focus and
                            // move the cursor as usual.
                            requireView().findViewById<AutoCompleteTextView>(R.id.edit_type)?.setOnTouchListener { _, event ->
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    requireView().findViewById<TextView>(R.id.txt_type_error)?.invisible()
                                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_type)?.showDropDown()
                                }
                                false
                            }
                        }
                    }
                }
            })
        }

        // Loads the breeds of the typed species, or flags the species as invalid
        val mTextEditorWatcher = object : TextWatcher {
            // Every change of the species text clears the breed text and adapter, detaches the
            // previous breeds observer, then looks for a species whose name equals the whole text.
            // For example, a partly typed name matches nothing, so the invalid-species error shows
            // and the breed field is disabled until the full name is typed or picked.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed).setText(null)
                requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed).setAdapter(null)
                breedsData?.removeObservers(viewLifecycleOwner)

                // The match is exact and case-sensitive against the names last posted to the view
                // model; before species have arrived the value is null and every text counts as
                // invalid.
                viewModel.species.value?.firstOrNull { it.name == s.toString() }?.let { species ->
                    val speciesId = species.id
                    requireView().findViewById<TextView>(R.id.txt_type_error).invisible()
                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed).isEnabled = true

                    context?.let {
                        breedsData = viewModel.getBreeds(it, speciesId)
                        // The observer is tied to the view lifecycle and stored in breedsData so
                        // the next text change can remove it.
                        breedsData?.observe(viewLifecycleOwner, Observer<Resource<List<Breed>>> { resource ->
                            resource?.data?.let { data ->
                                if (data.isNotEmpty()) {
                                    val newData = data.map { breed -> breed.name }

                                    // After onTextChanged has cleared the adapter, this check
                                    // fails even for an unchanged name list, so the adapter is
                                    // always rebuilt for a newly matched species; it only skips
                                    // repeated emissions while an adapter is still set.
                                    if (newData == breedTypes && requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.adapter != null) {
                                        return@Observer
                                    }

                                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.isEnabled = true
                                    breedTypes = newData

                                    context?.let { ctx ->
                                        val adapter = SpeciesAdapter(ctx, R.layout.picker_item_lightblue, breedTypes)

                                        requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.setAdapter(adapter)

                                        // As with species, the breed dropdown opens immediately if
                                        // the breed field already has focus.
                                        val editBreed = requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)
                                        if (editBreed != null && editBreed.hasFocus()) {
                                            requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.showDropDown()
                                        }

                                        // Finger down hides the breed error and opens the
                                        // dropdown; false keeps the default touch handling.
                                        requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.setOnTouchListener { _, event ->
                                            if (event.action == MotionEvent.ACTION_DOWN) {
                                                requireView().findViewById<TextView>(R.id.txt_breed_error)?.invisible()
                                                requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.showDropDown()
                                            }
                                            false
                                        }
                                    }
                                } else {
                                    // An empty breed list for the species leaves the breed field
                                    // with no suggestions and no text, though it stays enabled.
                                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.setAdapter(null)
                                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.setText(null)
                                }
                            }
                        })
                    }
                } ?: run {
                    // No species of that exact name: the invalid-species message is shown and
                    // breed entry is blocked.
                    requireView().findViewById<TextView>(R.id.txt_type_error)?.text = getString(R.string.error_invalid_species)
                    requireView().findViewById<TextView>(R.id.txt_type_error)?.visible()
                    requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed)?.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        }

        // The watcher fires only on later text changes, so the breed field starts without a
        // species match until the user edits the species field.
        requireView().findViewById<AutoCompleteTextView>(R.id.edit_type).addTextChangedListener(mTextEditorWatcher)

        val texType = getString(R.string.what_type_of_pet)
        val spannColor = SpannableString(texType)

        // Colours only the final character of the hint red. For example, a hint of length 12 gets
        // the span on index range 11 to 12.
        spannColor.setSpan(ForegroundColorSpan(Color.RED), texType.length - 1, texType.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<AutoCompleteTextView>(R.id.edit_type).hint = spannColor


        val texName = getString(R.string.what_is_your_name)
        val spannColor2 = SpannableString(texName)

        spannColor2.setSpan(ForegroundColorSpan(Color.RED), texName.length - 1, texName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<EditText>(R.id.edit_name).hint = spannColor2

        //Handling errors
        requireView().findViewById<EditText>(R.id.edit_name).setOnTouchListener { _, _ ->
            requireView().findViewById<TextView>(R.id.txt_name_error).invisible()
            // Returning false lets the touch continue to focus the field after the name error is
            // hidden.
            false
        }

        // The heart icon mirrors the switch state, whether the switch is toggled directly or
        // through the image below.
        requireView().findViewById<SwitchCompat>(R.id.switch_rescued).setOnCheckedChangeListener { _, isChecked ->
            context?.let {
                if (isChecked) {
                    requireView().findViewById<ImageView>(R.id.img_rescued).setImageDrawable(ContextCompat.getDrawable(it, R.drawable.heart_on))
                } else {
                    requireView().findViewById<ImageView>(R.id.img_rescued).setImageDrawable(ContextCompat.getDrawable(it, R.drawable.heart_off))
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.img_rescued).setOnClickListener {
            // Flipping the switch here fires the change listener above, which swaps the icon, so
            // the image and switch stay in step.
            requireView().findViewById<SwitchCompat>(R.id.switch_rescued).isChecked = !requireView().findViewById<SwitchCompat>(R.id.switch_rescued).isChecked
        }

        // This touch listener is replaced by the dropdown listener above once a breed list has
        // been loaded.
        requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed).setOnTouchListener { _, _ ->
            requireView().findViewById<TextView>(R.id.txt_breed_error).invisible()
            false
        }

        requireView().findViewById<ConstraintLayout>(R.id.btn_next)?.setOnClickListener {

            AnalyticsUtils.trackCustomEvent("next on create pet about")
            activity?.hideKeyboard()

            // The button is disabled before the request starts, so taps made while validation is
            // running are ignored.
            showProgress(true)

            requireView().findViewById<TextView>(R.id.txt_type_error)?.invisible()
            requireView().findViewById<TextView>(R.id.txt_name_error)?.invisible()
            requireView().findViewById<TextView>(R.id.txt_breed_error)?.invisible()

            // Inputs are read on the main thread before going async; an empty breed is sent to
            // validation as "Unknown" and stored in the view model with that value.
            var breed = requireView().findViewById<AutoCompleteTextView>(R.id.edit_breed).text.toString().trim()
            val name = requireView().findViewById<EditText>(R.id.edit_name).text.toString().trim()
            val type = requireView().findViewById<AutoCompleteTextView>(R.id.edit_type).text.toString().trim()

            val isRescued = requireView().findViewById<SwitchCompat>(R.id.switch_rescued).isChecked

            if (breed.isEmpty()) {
                breed = "Unknown"
            }

            // doAsync runs validation off the main thread; every view change is sent back through
            // uiThread. The null context check means nothing is sent, and the progress spinner
            // stays visible.
            doAsync {
                context?.let { ctx ->
                    ValidationRepository.validatePet(
                        ctx,
                        name,
                        species = type,
                        breed = breed,
                        onSuccess = { response ->
                            uiThread {
                                // Progress is hidden for every response, including a null one,
                                // which otherwise changes nothing on screen.
                                showProgress(false)
                            }
                            if (response != null) {
                                if (response.isSuccessful) {
                                    // A successful response with a null body hides the progress
                                    // but shows neither navigation nor errors.
                                    val validation = response.body()

                                    validation?.let { result ->
                                        uiThread {
                                            showProgress(false)

                                            // Valid form: the values are posted to the shared view
                                            // model, so they arrive asynchronously on the main
                                            // thread, and navigation starts when the context is an
                                            // AppCompatActivity.
                                            if (result.isFormValid) {
                                                viewModel.let { model ->
                                                    model.breed.postValue(breed)
                                                    model.name.postValue(name)
                                                    model.type.postValue(type)
                                                    model.isRescued.postValue(isRescued)
                                                    (ctx as? AppCompatActivity)?.let { activity ->
                                                        NavigatorUtils.navigateFromPetAboutToCreatePetProfile(activity)
                                                    }
                                                }
                                            } else {
                                                //show error
                                                if (result.breed != null && !result.breed?.isValid!!) {
                                                    // Each invalid field joins its error strings, each
                                                    // followed by a space and newline. For example,
                                                    // errors "a" and "b" become "a \nb \n". Fields that
                                                    // are valid or absent have their error hidden, so
                                                    // only the current failures stay visible.
                                                    var errorMessage = ""

                                                    result.breed?.errors?.forEach {
                                                        errorMessage += "$it \n"
                                                    }
                                                    requireView().findViewById<TextView>(R.id.txt_breed_error).text = errorMessage
                                                    requireView().findViewById<TextView>(R.id.txt_breed_error).visible()
                                                } else {
                                                    requireView().findViewById<TextView>(R.id.txt_breed_error).invisible()
                                                }

                                                if (result.name != null && !result.name?.isValid!!) {
                                                    var errorMessage = ""

                                                    result.name?.errors?.forEach {
                                                        errorMessage += "$it \n"
                                                    }
                                                    requireView().findViewById<TextView>(R.id.txt_name_error).text = errorMessage
                                                    requireView().findViewById<TextView>(R.id.txt_name_error).visible()
                                                } else {
                                                    requireView().findViewById<TextView>(R.id.txt_name_error).invisible()
                                                }

                                                if (result.species != null && !result.species?.isValid!!) {
                                                    var errorMessage = ""

                                                    result.species?.errors?.forEach {
                                                        errorMessage += "$it \n"
                                                    }
                                                    requireView().findViewById<TextView>(R.id.txt_type_error).text = errorMessage
                                                    requireView().findViewById<TextView>(R.id.txt_type_error).visible()
                                                } else {
                                                    requireView().findViewById<TextView>(R.id.txt_type_error).invisible()
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // For a non-2xx reply the error body is parsed as
                                    // ErrorResponse. If parsing throws JsonParseException, or no
                                    // message is present, no dialog is shown and only the progress
                                    // was reset.
                                    val errorJson = response.errorBody()?.string()
                                    val errorBody = try {
                                        GsonBuilder().setPrettyPrinting().create().fromJson(errorJson, ErrorResponse::class.java)
                                    } catch (e: JsonParseException) {
                                        null
                                    }

                                    errorBody?.error?.message?.let { error ->
                                        uiThread {
                                            showErrorDialog(getString(R.string.error), error)
                                        }
                                    }
                                }
                            }
                        },
                        onFailure = { e ->
                            uiThread {
                                // Network-level failures (IOException) show a load-error dialog
                                // and also put its title under the name field. Any other exception
                                // shows its message there, or nothing if the message is null.
                                showProgress(false)

                                if (e is IOException) {
                                    val errorTitle = getString(R.string.page_load_error_title)
                                    val errorBody = getString(R.string.page_load_error)
                                    showErrorDialog(errorTitle, errorBody)
                                    requireView().findViewById<TextView>(R.id.txt_name_error).text =
                                        errorTitle
                                    requireView().findViewById<TextView>(R.id.txt_name_error).visible()
                                } else {
                                    e.message?.let { msg ->
                                        requireView().findViewById<TextView>(R.id.txt_name_error)?.text = msg
                                        requireView().findViewById<TextView>(R.id.txt_name_error)?.visible()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }

        // The exit button goes through the activity's back handling rather than leaving the screen
        // directly.
        requireView().findViewById<ImageView>(R.id.btn_exit).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Toggles between the "Next" label and the spinner. While busy the button is disabled and not
     * clickable and its label is emptied. When done, both are restored and the label text is set
     * again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.btn_next).isEnabled = !show

        if (show) {
            requireView().findViewById<TextView>(R.id.txt_next).text = ""
            requireView().findViewById<ConstraintLayout>(R.id.btn_next).isClickable = false
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.btn_next).isClickable = true
            requireView().findViewById<TextView>(R.id.txt_next).text = getString(R.string.next_sign_up_flow)
        }

        // Visibility is set right away and then the alpha is animated. The end listener sets it
        // again, since the animation can finish after further calls, and it uses the nullable view
        // because the view may already be destroyed by then.
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress).animate()
            .alpha((if (show) 1f else 0f))
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
