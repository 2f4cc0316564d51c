/*
 * Lets the user pick a pet from a searchable list and records it as a tag at the point x, y passed
 * in the arguments. Both view models come from the activity, so the tag list written here is the
 * same one other screens of that activity read. Each change to the search text restarts a 600 ms
 * Timer. When it fires, its task moves to the UI thread, queries pets by username and observes the
 * results, which the adapter then shows. Picking a pet updates the shared tag list and leaves the
 * screen.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.PetTagListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PetTagListener
import com.dradavia.zoopix.android.view.viewmodel.PetTagsViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchPetsViewModel
import org.jetbrains.anko.runOnUiThread
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class AddPetTagFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    private lateinit var petTagListAdapter: PetTagListAdapter
    private lateinit var petTagsViewModel: PetTagsViewModel
    lateinit var petSearchViewModel: SearchPetsViewModel
    /**
     * Tag coordinates. newInstance sets no arguments, so they stay -1 unless the caller supplies
     * ARG_X and ARG_Y.
     */
    private var x = -1f
    private var y = -1f
    /**
     * Holds the latest debounce timer so onDestroyView can cancel a search that is still pending.
     */
    private var searchTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            x = bundle.getFloat(ARG_X, -1f)
            y = bundle.getFloat(ARG_Y, -1f)
        }
        val activity = activity
        if (activity != null) {
            // Getting the view model from the activity is what lets the picked tag reach other
            // fragments of the same activity.
            petTagsViewModel = ViewModelProviders.of(activity).get(PetTagsViewModel::class.java)
            petSearchViewModel = ViewModelProviders.of(activity).get(SearchPetsViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_tag_pet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petSearchViewModel.loadPetsHistory()
        petTagListAdapter = PetTagListAdapter(object : PetTagListener {
            override fun onClickPet(pet: Pet) {
                attemptSaveValueProfile(pet)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.list_pets_to_tag).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = petTagListAdapter
        }
        requireView().findViewById<TextView>(R.id.cancel_button).setOnClickListener {
            exit()
        }
        requireView().findViewById<EditText>(R.id.edit_value).addTextChangedListener(object : TextWatcher {

            private var timer = Timer()
            private var DELAY = 600L

            override fun afterTextChanged(s: Editable?) {
                // A cancelled Timer cannot schedule again, so each keystroke cancels the old one
                // and makes a new one. Typing "bo" and then "b" within 600 ms drops the first
                // search, and only "bob" is queried.
                timer.cancel()
                timer = Timer()
                searchTimer = timer
                timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                try {
                                    // The TimerTask runs on the Timer's own thread, so the view
                                    // model and view work is posted to the UI thread. A null
                                    // context means the fragment is detached, and nothing runs.
                                    context?.runOnUiThread {
                                        if (view == null) return@runOnUiThread
                                        petSearchViewModel.loadPetsByUsername(s.toString())
                                        observe()
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        },
                        DELAY
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        observe()
    }

    override fun onDestroyView() {
        searchTimer?.cancel()
        searchTimer = null
        super.onDestroyView()
    }

    private fun exit() {
        activity?.apply { hideKeyboard(this) }
        super.doBack()
    }

    private fun attemptSaveValueProfile(pet: Pet) {
        activity?.apply { hideKeyboard(this) }
        // When the value is set, this is the same list object the LiveData holds, so the removal
        // and the add below act on one list. When the value is null, a new empty list is used
        // instead.
        val listTags = petTagsViewModel.petTags.value ?: arrayListOf()
        // Tags are matched by pet username. The first existing tag for this pet is dropped, so
        // picking the same pet again moves its tag to the new point.
        val oldSelectedTag = listTags.find { it.pet?.username == pet.username }
        oldSelectedTag?.apply { petTagsViewModel.petTags.value?.remove(this) }
        listTags.add(
                PetTag(Random().nextInt()).apply {
                    this.pet = pet
                    this.petId = pet.id
                    this.x = this@AddPetTagFragment.x
                    this.y = this@AddPetTagFragment.y
                }
        )
        // Setting the value, even with the same list object, notifies observers of the change.
        petTagsViewModel.petTags.value = listTags
        exit()
    }

    fun observe() {
        petSearchViewModel.petsLiveData.observe(
                viewLifecycleOwner,
                Observer { pets ->
                    pets?.apply { petTagListAdapter.submitList(this) }
                }
        )
    }

    override fun doBack() {
        exit()
    }

    override fun getContentName(): String {
        return "add_pet_tags"
    }

    companion object {

        const val ARG_X = "x"
        const val ARG_Y = "y"

        @JvmStatic
        fun newInstance() = AddPetTagFragment()
    }
}
