/*
 * Runs the sign-up step where a user enters a business name, type, description and URL, and checks
 * them with the server before moving on. The view model is taken from the activity, so the values
 * stored here are shared with other fragments of that activity. On view creation the fragment asks
 * that view model to load business types, keeps a local copy for the type picker and sets the
 * hints. Pressing next sends the fields to ValidationRepository on a background thread. The result
 * either saves the values and navigates on, shows per-field errors, or shows an error dialog or
 * message.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.ValidationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.TypePickerDialog
import com.dradavia.zoopix.android.view.viewmodel.AddBusinessViewModel

import java.io.IOException
import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_create_business_about.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CreateBusinessAboutFragment: ZoopixFragment(), MainActivity.OnBackPressedListener {
    override fun getContentName(): String {
        return "add_profile"
    }

    /**
     * Assigned in onCreate only when the fragment has an activity; being lateinit, any use before
     * that assignment throws.
     */
    private lateinit var viewModel: AddBusinessViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Using the activity as the owner gives every fragment of that activity the same
            // AddBusinessViewModel instance.
            viewModel = ViewModelProviders.of(it).get(AddBusinessViewModel::class.java)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_create_business_about, container, false)
    }

    /**
     * Filled by the first emission of viewModel.bTypes that has items; later emissions are ignored
     * while it holds anything, so the picker's list stays fixed once set.
     */
    private val bTypes = ArrayList<String>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.bTypes.observe(this, Observer {
            it?.let {
                // An empty first emission leaves the list empty, so a later non-empty one can
                // still fill it.
                if (bTypes.isEmpty()) {
                    bTypes.addAll(it)
                }
            }
        })
        viewModel.loadBusinessTypes()
        // Each touch hides that field's error and returns false, so the touch is not consumed and
        // the EditText still gets focus and cursor placement.
        edit_name.setOnTouchListener { v, event ->
            invisible(txt_name_error)
            false
        }
        edit_description.setOnTouchListener { v, event ->
            invisible(txt_description_error)
            false
        }
        edit_url.setOnTouchListener { v, event ->
            invisible(txt_url_error)
            false
        }
        // Before types arrive the tap opens nothing and only clears the type error.
        edit_type.setOnClickListener {
            if (bTypes.size != 0) {
                showTypePicker(bTypes)
            }
            txt_type_error?.let { invisible(it) }
        }
        // The last character of each hint is shown in red
        val nameHint = getString(R.string.enter_business_name)
        val spannableHint = SpannableString(nameHint)
        // The span covers the range [length - 1, length), so a 12-character hint colours only
        // index 11.
        spannableHint.setSpan(ForegroundColorSpan(Color.RED), nameHint.length - 1, nameHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edit_name.hint = spannableHint

        val typeHint = getString(R.string.select_business_type)
        val spannableTypeHint = SpannableString(typeHint)
        spannableTypeHint.setSpan(ForegroundColorSpan(Color.RED), typeHint.length - 1, typeHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edit_type.hint = spannableTypeHint
        btn_next.setOnClickListener {
            AnalyticsUtils.trackCustomEvent("next on create business about")
            activity?.let {
                hideKeyboard(it)
            }
            // Disables next and swaps its label for the spinner while the request runs, so
            // repeated taps cannot start another validation.
            showProgress(true)

            txt_type_error?.let { invisible(it) }
            txt_name_error?.let { invisible(it) }

            // Fields are read here on the UI thread before doAsync; name, type and URL are
            // trimmed, while the description is sent as typed.
            val name = edit_name.text.toString().trim()
            val type = edit_type.text.toString().trim()
            val desc = edit_description.text.toString()
            val url = edit_url.text.toString().trim()

            doAsync {
                context?.let {  context ->
                    ValidationRepository.validateBusiness(context, name, null, url, desc, type, { response ->
                        response?.let { resp ->
                            if (resp.isSuccessful) {
                                resp.body()?.let { businessResponseBody ->
                                    uiThread {
                                        showProgress(false)
                                        // On a valid form the values go to the shared view model
                                        // with postValue, which delivers them on the main thread.
                                        // Navigation happens only when the context is an
                                        // AppCompatActivity.
                                        if (businessResponseBody.isFormValid) {
                                            viewModel.name.postValue(name)
                                            viewModel.type.postValue(type)
                                            viewModel.description.postValue(desc)
                                            viewModel.url.postValue(url)

                                            if (context is AppCompatActivity) {
                                                NavigatorUtils.navigateFromBusinessAboutToCreateBusinessProfile(context)
                                            }
                                        } else {
                                            // Each field result that is present and marked invalid
                                            // has its messages joined with " \n" after each one,
                                            // so ["Too short", "Taken"] becomes "Too short \nTaken
                                            // \n" and is shown under that field. A field with no
                                            // result, or a valid one, has its error view hidden.
                                            if (businessResponseBody.businessType != null && !businessResponseBody.businessType?.isValid!!) {
                                                var error = ""
                                                businessResponseBody.businessType?.errors?.forEach {
                                                    error += it + " \n"
                                                }
                                                txt_type_error.text = error
                                                visible(txt_type_error)
                                            } else {
                                                invisible(txt_type_error)
                                            }

                                            if (businessResponseBody.name != null && !businessResponseBody.name?.isValid!!)
                                            {
                                                var error = ""
                                                businessResponseBody.name?.errors?.forEach {
                                                    error += it + " \n"
                                                }
                                                txt_name_error.text = error
                                                visible(txt_name_error)
                                            } else {
                                                invisible(txt_name_error)
                                            }
                                            if (businessResponseBody.businessURL != null && !businessResponseBody.businessURL?.isValid!!) {
                                                var error = ""
                                                businessResponseBody.businessURL?.errors?.forEach {
                                                    error += it + " \n"
                                                }
                                                txt_url_error.text = error
                                                visible(txt_url_error)
                                            } else {
                                                invisible(txt_url_error)
                                            }
                                            if (businessResponseBody.businessDescription != null && !businessResponseBody.businessDescription?.isValid!!) {
                                                var error = ""
                                                businessResponseBody.businessDescription?.errors?.forEach {
                                                    error += it + " \n"
                                                }
                                                txt_description_error.text = error
                                                visible(txt_description_error)
                                            } else {
                                                invisible(txt_description_error)
                                            }
                                        }
                                    }
                                }
                            } else {
                                // On a non-successful HTTP status the error body is read as a
                                // string on the background thread and parsed by Gson into
                                // ErrorResponse. A parse failure gives null, so the spinner is
                                // hidden but no dialog appears. The same happens when the parsed
                                // message is null.
                                val errorResponseBodyAsString = resp.errorBody()?.string()
                                val gson = GsonBuilder().setPrettyPrinting().create()
                                val mError = try {
                                    gson.fromJson(errorResponseBodyAsString, ErrorResponse::class.java)
                                } catch (e: JsonParseException) {
                                    null
                                }
                                uiThread {
                                    showProgress(false)
                                    mError?.error?.message?.let { error ->
                                        showErrorDialog(getString(R.string.error), error)
                                    }
                                }
                            }
                        }
                    }, { err ->
                        uiThread {
                            showProgress(false)
                            // An IOException gets the generic page-load dialog and also puts its
                            // title under the name field. Any other error shows only its message
                            // in the name error view, and shows nothing if the message is null.
                            if (err is IOException) {
                                val errorTitle = getString(R.string.page_load_error_title)
                                val errorMsg = getString(R.string.page_load_error)
                                showErrorDialog(errorTitle, errorMsg)
                                txt_name_error.text = errorTitle
                                visible(txt_name_error)
                            } else {
                                err.message?.let {
                                    txt_name_error?.text = it
                                    txt_name_error?.let { errorView -> visible(errorView) }
                                }
                            }
                        }
                    })
                }
            }
        }

        // Maximum description length, used by the counter below.
        val charLimit = resources.getInteger(R.integer.business_description_and_pet_about_max_length).toInt()
        val mTextEditorWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit and sets the counter to the characters remaining. With a limit of
            // 500 and 120 characters typed, it shows "380". The counter view is looked up by id on
            // each call.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                (view?.findViewById(R.id.txt_description_char_counter) as? TextView)?.text = (charLimit - s.length).toString()
            }

            override fun afterTextChanged(s: Editable) {

            }
        }

        (view?.findViewById(R.id.edit_description) as? EditText)?.addTextChangedListener(mTextEditorWatcher)

        // Goes through the activity's back press rather than closing the fragment directly.
        btn_exit.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Asks for confirmation first. On confirm it clears the shared view model, records the event
     * and logs the user out. Nothing happens if the context is not an AppCompatActivity.
     */
    override fun doBack() {
        showExitDialog(R.string.title_exit_add_profile, R.string.message_exit_add_profile,
                R.string.button_cancel_exit_add_profile, R.string.button_exit_add_profile) {
            (context as? AppCompatActivity)?.let { context ->
                viewModel.clear()
                AnalyticsUtils.trackCustomEvent("closed create business about")
                UserUtils.logout(context)
            }
        }
    }

    private fun showTypePicker(types: ArrayList<String>) {
        // The preselected index is the position of the current text in the list. It is -1 when the
        // field is empty or holds text that is not in the list.
        val broker = TypePickerDialog.newInstance(types, types.indexOf(edit_type.text.toString()), getString(R.string.select_business_type_title))

        // newVal indexes the picker's displayedValues, so the chosen string is written into the
        // field. Focus then moves to the description.
        broker.setValueChangeListener(NumberPicker.OnValueChangeListener { numberPicker, _, newVal ->
            edit_type.setText(numberPicker.displayedValues[newVal])
            edit_description.requestFocus()
        })
        // Shown through the fragment's fragmentManager under this tag.
        broker.show(fragmentManager, "business type picker")
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        // While the spinner shows, the button is disabled and unclickable and its label is
        // blanked. Hiding the spinner restores both the label and clickability.
        btn_next.isEnabled = !show
        if (show) {
            txt_next.text = ""
            btn_next.isClickable = false
        } else {
            btn_next.isClickable = true
            txt_next.text = getString(R.string.next_sign_up_flow)
        }
        // Visibility is set at once and again when the alpha animation ends. The animation goes to
        // 1 when showing and to 0 when hiding.
        progress.visibility = if (show) View.VISIBLE else View.GONE
        progress.animate().alpha((if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                (view?.findViewById(R.id.progress) as? ProgressBar)?.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

}
