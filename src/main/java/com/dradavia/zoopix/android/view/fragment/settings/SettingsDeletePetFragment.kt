/*
 * Lists the user's pets so one can be deleted after a confirmation. onCreate takes the view models
 * from the activity, starts the pet load and creates an empty adapter that is handed this fragment
 * as its delegate. observe() then moves each pet list into the adapter, and pulling to refresh
 * invalidates the data source to ask for a new list. Choosing a pet opens a confirmation dialog,
 * and confirming runs the repository delete on a background thread. The outcome goes back to the
 * UI thread as a success dialog or a failure toast.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.view.adapter.MyPetsDeleteListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PetListDelegate
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import org.jetbrains.anko.doAsync

import timber.log.Timber

/**
 * The adapter gets this fragment as its PetListDelegate, so its callbacks come back into
 * onPetSelected and onAddPet.
 */
class SettingsDeletePetFragment : ZoopixFragment(), PetListDelegate {
    private var profileViewModel: ProfileViewModel? = null
    private var myPetsViewModel: MyPetsViewModel? = null
    private var viewAdapter: MyPetsDeleteListAdapter? = null
    private var viewManager: RecyclerView.LayoutManager? = null
    /**
     * Tags passed to show() so the two dialogs can be told apart in the fragment manager.
     */
    private val TAG_DELETE_PET_DIALOG = "delete pet"
    private val TAG_DELETE_PET_SUCCESS_DIALOG = "delete pet success"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This local copy lets the null check smart-cast. With no activity, all four fields stay
        // null and every later ?. call on them does nothing.
        val activity = activity
        if (activity != null) {
            // Scoped to the activity, so other fragments in the same activity that ask for these
            // types get the same instances.
            profileViewModel = ViewModelProviders.of(activity).get(ProfileViewModel::class.java)

            myPetsViewModel = ViewModelProviders.of(activity).get(MyPetsViewModel::class.java).apply {
                // The load starts before the view exists. Its results reach the list only once
                // observe() subscribes to petsLiveData.
                loadMyPets()
            }

            viewManager = LinearLayoutManager(activity)
            // Built once per fragment instance rather than once per view, and filled later by
            // observe().
            viewAdapter = MyPetsDeleteListAdapter(mutableListOf(), this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_delete_pet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_delete_pet) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_delete_pet) as? Toolbar)?.title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requireView().findViewById<TextView>(R.id.txt_setting_title).text = getString(R.string.settings_list_account_delete_pet)

        requireView().findViewById<RecyclerView>(R.id.list_delete_my_pets).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // The spinner is not turned off here. It only stops when petsLiveData emits again in
        // observe().
        requireView().findViewById<SwipeRefreshLayout>(R.id.list_delete_my_pets_swipe_container).setOnRefreshListener {
            myPetsViewModel?.invalidateDataSource()
        }

        observe()
    }

    fun observe() {
        // viewLifecycleOwner removes this observer when the view is destroyed, so a recreated view
        // does not add a second one.
        myPetsViewModel?.petsLiveData?.observe(viewLifecycleOwner, Observer<List<Pet>> { myPets ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.list_delete_my_pets_swipe_container).isRefreshing = false
            // A null emission counts as an empty list and clears the rows.
            viewAdapter?.loadMyPets(myPets ?: emptyList())
            viewAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * Only the positive button starts the deletion; the negative button has no action attached.
     * Nothing is shown if the fragment has no context.
     */
    override fun onPetSelected(selectedPet: Pet) {
        Timber.d("Pet Selected: $selectedPet")

        context?.let {
            CustomDialogFragment.Builder(it).apply {
                setTitle(it.getString(R.string.settings_list_delete_pets_confirmation_title, selectedPet.username))
                setMessage(it.getString(R.string.settings_list_delete_pets_confirmation_message, selectedPet.username))
                setPositiveButton(R.string.settings_list_delete_pets_confirmation_action_confirm_delete) {
                    deletePet(selectedPet)
                }
                setNegativeButton(R.string.settings_list_delete_pets_confirmation_action_cancel_delete)
            }.create().show(fragmentManager, TAG_DELETE_PET_DIALOG)
        }
    }

    private fun deletePet(pet: Pet) {
        // doAsync runs the block off the main thread. Any exception it throws goes to the first
        // lambda, which logs it and shows the failure toast on the UI thread.
        doAsync({ throwable ->
            Timber.e(throwable)
            activity?.runOnUiThread {
                context?.let { ctx ->
                    Toast.makeText(ctx, ctx.getString(R.string.settings_list_delete_pets_failure_message), Toast.LENGTH_LONG).show()
                }
            }
        }) {
            // The repository call blocks this background thread. The UI work is posted with
            // runOnUiThread and is skipped if the activity is gone by then.
            context?.let {
                MyPetsRepository.deletePet(it, pet.id).apply {
                    if (isSuccessful) {
                        activity?.runOnUiThread {
                            // Success needs both isSuccessful and isEmailSent == true. A null body
                            // or data, or false, falls through to the failure toast, so a
                            // successful response whose data has isEmailSent false still reports
                            // failure.
                            if (body()?.data?.isEmailSent == true) {
                                showSuccessDialog()
                            } else {
                                Toast.makeText(it, it.getString(R.string.settings_list_delete_pets_failure_message), Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        activity?.runOnUiThread {
                            Toast.makeText(it, it.getString(R.string.settings_list_delete_pets_failure_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The message with the guardian email is set only when the shared profile is loaded and has
     * one. Otherwise the dialog shows just the title and button.
     */
    internal fun showSuccessDialog() {
        context?.let {
            CustomDialogFragment.Builder(it).apply {
                setTitle(R.string.settings_list_delete_pets_success_title)
                profileViewModel?.profile?.value?.petGuardianEmail?.let { petGuardianEmail ->
                    setMessage(getString(R.string.settings_list_delete_pets_success_message, petGuardianEmail))
                }
                setPositiveButton(R.string.settings_list_delete_pets_success_action_positive)
            }.create().show(fragmentManager, TAG_DELETE_PET_SUCCESS_DIALOG)
        }
    }

    /**
     * Fixed label reported through ZoopixFragment's getContentName.
     */
    override fun getContentName(): String {
        return "delete a pet"
    }

    /**
     * This screen takes no action on the add-pet callback.
     */
    override fun onAddPet() {}
}
