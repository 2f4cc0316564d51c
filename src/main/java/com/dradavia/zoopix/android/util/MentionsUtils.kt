/*
 * Adds @-mention autocomplete to an EditText. Typing is debounced, then the word between the last
 * @ and the cursor is sent to SearchPetsViewModel, and its paged results fill the RecyclerView
 * through MentionListAdapter. Picking a pet rewrites the text around the cursor and runs the same
 * check again. The toMention flag is shared by that check and the results observer, so results
 * that arrive once no @-word is active hide the list instead of showing it.
 */
package com.dradavia.zoopix.android.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.view.adapter.MentionListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.MentionsListener
import com.dradavia.zoopix.android.view.viewmodel.SearchPetsViewModel
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask

/**
 * An editTextMaxLength of zero or less means no cap; viewsToHide take the given visibility while
 * the list is shown and become visible again when it hides.
 */
class MentionsUtils
(internal var fragment: Fragment, private var list: RecyclerView, private var editText: EditText, private var editTextMaxLength: Int = -1, private var viewsToHide: Array<View> = arrayOf(), private var visibility: Int = View.INVISIBLE) {
    private var toMention: Boolean = false
    private var petSearchViewModel: SearchPetsViewModel? = null

    private lateinit var viewMentionsAdapter: MentionListAdapter

    init {
        petSearchViewModel = ViewModelProviders.of(this.fragment).get(SearchPetsViewModel::class.java)
        petSearchViewModel?.loadPetsByUsername()

        val mentionListener = object : MentionsListener {
            override fun onPetSelected(petUsername: String) {
                // The text from the last @ before the cursor up to the next space is replaced. For
                // example, "hi @re|d ok" with the cursor after "re" and pet "rex" gives "hi @" +
                // "rex " + " ok", because the tail keeps the space it starts at.
                val oldString = editText.text.subSequence(0, editText.selectionStart).toString()
                val lastAt = oldString.lastIndexOf("@")
                var selectedString: String

                val start = editText.selectionStart
                val endLocation = editText.selectionStart
                val indexOf = editText.text.subSequence(endLocation, editText.text.length).toString().indexOf(' ')

                selectedString = editText.text.subSequence(0, lastAt + 1).toString() + petUsername + " "

                // Only the rebuilt prefix is cut to the cap, which can cut into the username; the
                // tail appended below is not counted.
                if (selectedString.length > editTextMaxLength && editTextMaxLength > 0) {
                    selectedString = selectedString.substring(0, editTextMaxLength)
                }

                // With no space after the cursor, everything after the cursor is dropped.
                if (indexOf != -1) {
                    val spaceIndex = editText.text.subSequence(editText.selectionStart, editText.text.length).toString().indexOf(' ')
                    val end = start + spaceIndex
                    if (spaceIndex != -1 && end <= editText.text.length) {
                        editText.setText(Editable.Factory.getInstance().newEditable(selectedString + editText.text.subSequence(end, editText.text.length).toString()))
                    } else {
                        editText.setText(Editable.Factory.getInstance().newEditable(selectedString))
                    }
                } else {
                    editText.setText(Editable.Factory.getInstance().newEditable(selectedString))
                }

                // The cursor lands after the trailing space, so the check below finds a space
                // after the @ and hides the list.
                editText.setSelection(selectedString.length)
                toMention = false
                onCommentChanged(editText.text.toString())
            }
        }

        viewMentionsAdapter = MentionListAdapter(mentionListener)
        list.let {
            // Requires the RecyclerView's context to be an AppCompatActivity; any other context
            // throws ClassCastException here.
            val activity = it.context as AppCompatActivity
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = viewMentionsAdapter
        }

        editText.addTextChangedListener(object : TextWatcher {
            private val DELAY: Long = 300 // milliseconds
            private var timer: Timer = Timer()

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Restart the delay so the search only runs once typing pauses
                timer.cancel()
                // A cancelled Timer cannot schedule again, so each keystroke needs a new one.
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            // The task runs on the timer thread, so the work is posted to the UI
                            // thread. Once the fragment is detached its context is null and
                            // nothing runs. The text is read there, as the cursor is: a setText
                            // since then (the box cleared after a send) has replaced s.
                            fragment.context?.runOnUiThread { onCommentChanged(editText.text.toString()) }
                        } catch (e: Exception) {
                        }
                    }
                }, DELAY)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    fun onCommentChanged(string: String) {
        // The cursor position is read from the EditText, so the string passed in must be its
        // current text or the substring can go out of range.
        val textBeforeCursor = string.substring(0, editText.selectionStart)
        val lastSpace = textBeforeCursor.lastIndexOf(" ")
        val lastAtSign = textBeforeCursor.lastIndexOf("@")
        var strings = ""
        // For "hi @re" lastSpace is 2 and lastAtSign is 3, so the query is "re". For "@rex hi" the
        // space at 4 is after the @ at 0, so the list hides. With neither character both are -1
        // and the list hides.
        if (lastAtSign > lastSpace) {
            strings = textBeforeCursor.substring(lastAtSign + 1)
            toMention = true
            petSearchViewModel?.loadPetsByUsername(strings)
            // Each matching check adds another observer, tied to the fragment's lifecycle through
            // a wrapper owner.
            observePetSearchViewModel()
        } else {
            toMention = false
            showMentions(false)
        }
    }

    private fun showMentions(show: Boolean) {
        if (show) {
            list.visible()
            viewsToHide.forEach {
                it.visibility = visibility
            }
        } else {
            list.gone()
            viewsToHide.forEach {
                it.visible()
            }
        }
    }

    private fun observePetSearchViewModel() {
        petSearchViewModel?.petsLiveData?.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle = fragment.lifecycle
        }, object : Observer<PagedList<Pet>> {
            override fun onChanged(petsList: PagedList<Pet>?) {
                petsList?.let {
                    // The list shows only when there are results and an @-word is still active.
                    val show = it.size > 0 && toMention
                    showMentions(show)
                    list.recycledViewPool.clear()
                    // Submitting null first clears the adapter, so the new list replaces the old
                    // one instead of being diffed against it.
                    viewMentionsAdapter.submitList(null)
                    viewMentionsAdapter.submitList(it)
                }
            }
        })
    }

}
