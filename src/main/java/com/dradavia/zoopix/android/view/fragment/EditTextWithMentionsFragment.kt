/*
 * Edits the text of another screen's EditText with mention support, exchanging data through an
 * activity-scoped EditTextMentionsViewModel. Observers copy the source field's hint into the
 * toolbar title and the input hint, remember the field's id, and load its current value into the
 * input. Saving writes the text into the shared map of values under that id and into the value
 * LiveData, then leaves. Going back with edits asks for confirmation first. MentionsUtils is
 * attached to the mention list and the input, using the about-me maximum length.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.MentionsUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.viewmodel.EditTextMentionsViewModel

class EditTextWithMentionsFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    private lateinit var editTextWithMentionViewModel: EditTextMentionsViewModel
    private var viewID = 0
    private var value: String? = null
    private var hint: String? = null

    companion object {
        @JvmStatic
        fun newInstance() =
                EditTextWithMentionsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            editTextWithMentionViewModel =
                    ViewModelProviders.of(this).get(EditTextMentionsViewModel::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Both observers call requireView(). LiveData delivers values only once the view lifecycle
        // is started, which happens after onViewCreated.
        observe()
        return inflater.inflate(R.layout.fragment_edit_text_mentions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_save_profile).setOnClickListener {
            attemptSaveValueProfile()
        }
        requireView().findViewById<ImageButton>(R.id.btn_toolbar_cancel).setOnClickListener {
            doBack()
        }
        MentionsUtils(
                this@EditTextWithMentionsFragment,
                requireView().findViewById(R.id.list_mentions),
                requireView().findViewById(R.id.edit_value),
                resources.getInteger(R.integer.about_me_fields_max_length)
        )
    }

    private fun observe() {
        editTextWithMentionViewModel.value.observe(
                viewLifecycleOwner,
                Observer { text ->
                    value = text
                    // A null or empty value leaves the input untouched, so its hint stays visible.
                    if (!value.isNullOrEmpty()) {
                        requireView().findViewById<EditText>(R.id.edit_value).setText(value)
                    }
                }
        )
        editTextWithMentionViewModel.view.observe(
                viewLifecycleOwner,
                Observer<EditText> { view ->
                    hint = view?.hint?.toString()
                    // Falls back to 0 when no source view is set. This id is the key used when
                    // saving.
                    viewID = view?.id ?: 0
                    requireView().findViewById<TextView>(R.id.txt_toolbar_title).text = hint
                    requireView().findViewById<EditText>(R.id.edit_value).hint = hint
                }
        )
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            // Hides the bottom navigation while this editor is resumed.
            setShowNavBottom(false)
            showBottomBar(false)
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.apply { hideKeyboard(this) }
    }

    private fun exit() {
        activity?.apply { hideKeyboard(this) }
        super.doBack()
    }

    private fun attemptSaveValueProfile() {
        activity?.apply { hideKeyboard(this) }
        // Copies the existing map, then puts the edited text under viewID, replacing any old
        // entry. For example, {5:"a"} with viewID 7 and text "b" gives {5:"a", 7:"b"}. A fresh map
        // is assigned so observers receive a new value.
        val mapOfValue = hashMapOf<Int, String>().apply {
            editTextWithMentionViewModel.mapOfValues.value?.forEach {
                put(it.key, it.value)
            }
            put(viewID, requireView().findViewById<EditText>(R.id.edit_value).text.toString())
        }
        editTextWithMentionViewModel.mapOfValues.value = mapOfValue
        editTextWithMentionViewModel.value.value = requireView().findViewById<EditText>(R.id.edit_value).text.toString()
        exit()
    }

    private fun hasUnsavedChanges(): Boolean {
        // Compares with the last value received from the view model, treating null as empty. An
        // untouched empty field therefore counts as unchanged.
        val initialValue = value ?: ""
        val currentValue = requireView().findViewById<EditText>(R.id.edit_value).text.toString()
        return initialValue != currentValue
    }

    override fun doBack() {
        if (hasUnsavedChanges()) {
            // The exit and the cancel analytics event run inside the dialog's callback, not
            // immediately.
            showExitDialog {
                exit()
                AnalyticsUtils.trackCustomEvent("about_me_cancelled")
            }
        } else {
            exit()
        }
    }

    override fun getContentName(): String {
        return "edit_text_mentions"
    }
}
