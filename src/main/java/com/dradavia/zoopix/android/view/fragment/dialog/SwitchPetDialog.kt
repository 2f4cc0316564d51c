/*
 * Lists the user's pets in a dialog so they can switch the current pet or start adding a new one.
 * The pets come from a MyPetsViewModel scoped to the host activity, which is loaded only when it
 * has nothing yet, and observe pushes each update into the adapter. The adapter calls back through
 * PetListDelegate, and both callbacks close the dialog.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.MyPetsListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PetListDelegate
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel

import kotlinx.android.synthetic.main.dialog_switch_pet.view.*

import org.jetbrains.anko.internals.AnkoInternals

import timber.log.Timber

/**
 * Dialog to switch the current [Pet]
 */
class SwitchPetDialog: BaseDialogFragment(), PetListDelegate {

    companion object {
        const val ARG_SHOW_ADD_PET = "show add pet"
    }

    private lateinit var viewAdapter: MyPetsListAdapter
    private lateinit var myPetsViewModel: MyPetsViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The default is true both when the key is absent and when there are no arguments, so only
        // an explicit false hides the add-pet entry.
        val showAddPet = arguments?.getBoolean(ARG_SHOW_ADD_PET, true) ?: true

        this.activity?.let {
            AnalyticsUtils.trackContentView(
                it,
                "switch_pet",
                "dialog"
            )
        }

        val activity = activity
        checkNotNull(activity) { "Activity cannot be null" }

        // Scoped to the activity, so the loaded pets outlive this dialog and can be reused.
        myPetsViewModel = ViewModelProviders.of(activity).get(MyPetsViewModel::class.java)

        if (Timber.treeCount() > 0) {
            Timber.d(null as Throwable?, "---- Load my pets from switch pet dialog")
        }

        // Initial load
        if (myPetsViewModel.petsLiveData.value?.isEmpty() != false) {
            myPetsViewModel.loadMyPets()
        }

        val builder = AlertDialogBuilderCustom(activity)
        val inflater = LayoutInflater.from(activity)
        val mainView = inflater.inflate(R.layout.dialog_switch_pet, null)

        mainView.txt_dialog_title.setText(R.string.switch_pets_title)

        mainView.btn_exit_dialog.setOnClickListener {
            dismiss()
        }

        // Starts empty, and the rows arrive through observe.
        viewAdapter = MyPetsListAdapter(arrayListOf(), this, showAddPet)

        // Use a linear layout manager
        val viewManager = LinearLayoutManager(activity)

        // Init list and attach adapter in dialog
        mainView.list_my_pets.apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        observe()

        builder.setView(mainView)
        return builder.create()
    }

    /**
     * A pet is switched only when the host is MainActivity, and the dialog closes either way.
     */
    override fun onPetSelected(selectedPet: Pet) {
        (context as? MainActivity)?.switchPet(selectedPet)
        dismiss()
    }

    override fun onAddPet() {
        activity?.let {
            // Started from the activity, so the REQUEST_ADD_PET result reaches the activity after
            // this dialog is dismissed.
            it.startActivityForResult(
                AnkoInternals.createIntent(it, AddPetActivity::class.java,
                    arrayOf("addPetOrigin" to AddPetOrigin.AddPet.name)),
                AddPetActivity.REQUEST_ADD_PET)
        }
        dismiss()
    }

    fun observe() {
        // Tied to this fragment's lifecycle, so updates stop once the dialog is destroyed.
        myPetsViewModel.petsLiveData.observe(LifecycleOwner { lifecycle }, Observer<List<Pet>> {
            // A null value is shown as an empty list.
            viewAdapter.loadMyPets(it ?: emptyList())
            viewAdapter.notifyDataSetChanged()
        })
    }

    override fun onDetach() {
        super.onDetach()

        activity?.let {
            UserUtils.setCurrentPetInvalidated(it, false)
        }
    }
}
