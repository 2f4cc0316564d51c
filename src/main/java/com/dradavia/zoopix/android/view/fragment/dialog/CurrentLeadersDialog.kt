/*
 * Builds a leaderboard dialog from a custom layout. The winners come from the fragment arguments
 * under ARG_LEADERS, and the current show's new theme is read from the activity-scoped
 * PetShowStatusViewModel. Both are passed to LeadersListAdapter along with a callback that
 * dismisses the dialog. Building the dialog needs an attached activity, and it throws otherwise.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.adapter.LeadersListAdapter
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import java.util.ArrayList

class CurrentLeadersDialog : BaseDialogFragment() {

    private lateinit var viewAdapter: LeadersListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var petShowStatusViewModel: PetShowStatusViewModel

    companion object {
        const val ARG_LEADERS = "leaders"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            petShowStatusViewModel = ViewModelProviders.of(activity).get(PetShowStatusViewModel::class.java)

            val builder = AlertDialogBuilderCustom(activity)
            val inflater = LayoutInflater.from(activity)
            // The parent is null here because the view is attached only by the dialog created from
            // builder.setView below.
            val root = inflater.inflate(R.layout.dialog_current_leaders, null)

            root.findViewById<View>(R.id.current_leaders_title).apply {
                findViewById<TextView>(R.id.txt_dialog_title).text = getText(R.string.leaderboard)
            }
            root.findViewById<ImageView>(R.id.btn_exit_dialog).setOnClickListener {
                this.dismiss()
            }

            viewManager = LinearLayoutManager(activity)

            // Without arguments no adapter is set and the list stays empty. With arguments, a
            // missing or differently typed ARG_LEADERS value makes the unchecked cast throw.
            arguments?.let { args ->

                @Suppress("UNCHECKED_CAST")
                val leadersList = args.getSerializable(ARG_LEADERS) as ArrayList<PetShowWinner>

                // The theme is the LiveData's value at this moment, so it is null if no status has
                // been posted yet or it has no current show. It is not updated afterwards.
                this.viewAdapter = LeadersListAdapter({
                    dismiss()
                }, leadersList, petShowStatusViewModel.petShowStatusLiveData.value?.current?.newTheme)

                root.findViewById<RecyclerView>(R.id.list_current_leaders).apply {
                    // use this setting to improve performance if you know that changes
                    // in content do not change the layout size of the RecyclerView
                    setHasFixedSize(true)

                    // use a linear layout manager
                    layoutManager = viewManager

                    // specify the viewAdapter
                    adapter = viewAdapter
                }
            }

            builder.setView(root)
            builder.create()

        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
