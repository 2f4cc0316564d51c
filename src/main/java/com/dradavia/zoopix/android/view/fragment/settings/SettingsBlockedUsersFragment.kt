/*
 * Shows the user's blocked accounts as a paged list with pull-to-refresh and an empty-state view.
 * onCreate creates the view model and adapter and starts loading. onCreateView registers the
 * LiveData observers. onViewCreated wires the RecyclerView, toolbar and swipe layout. Data flows
 * from blockedUsersLiveData into the adapter's submitList. Unblocking a user or swiping down
 * invalidates the view model's data source so the list is fetched again.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.EmptyRecyclerView
import com.dradavia.zoopix.android.view.adapter.BlockedUsersListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.BlockedUsersViewModel

class SettingsBlockedUsersFragment : ZoopixFragment() {

    override fun getContentName() = "blocked_users"

    private lateinit var viewAdapter: BlockedUsersListAdapter
    private lateinit var viewModel: BlockedUsersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this)[BlockedUsersViewModel::class.java]
        // onProgress shows the spinner and onError hides it. onUserUnblocked invalidates the data
        // source so the unblocked user disappears after the reload. retry is delegated to the view
        // model.
        viewAdapter = BlockedUsersListAdapter(
            onProgress = {
                showProgress(true)
            },
            onUserUnblocked = {
                viewModel.invalidateDataSource()
                viewAdapter.notifyDataSetChanged()
            },
            onError = {
                showProgress(false)
            },
            retry = {
                viewModel.retry()
            }
        )
        // Loading starts once per fragment instance here, not on each view recreation, so a
        // recreated view reuses data already held by the view model.
        viewModel.loadBlockedUsers()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again each time the view is recreated.
        observe()
        return inflater.inflate(R.layout.fragment_settings_blocked_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewManager = LinearLayoutManager(context)
        requireView().findViewById<EmptyRecyclerView>(R.id.list_blocked).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            // When the adapter has no items, the EmptyRecyclerView shows the empty_blocked_list
            // layout instead.
            setEmptyView(requireView().findViewById<LinearLayout>(R.id.empty_blocked_list))
        }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_blocked_user) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_blocked_user) as? Toolbar)?.title =
            ""

        requireView().findViewById<TextView>(R.id.txt_setting_title).text =
            getString(R.string.settings_list_profile_blocked_users)

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_blocked)
            .setOnRefreshListener {
                // The refresh indicator is not cleared here. The blockedUsersLiveData observer
                // clears it when the next list arrives.
                viewModel.invalidateDataSource()
            }

        requireView().findViewById<View>(R.id.progress_container)?.alpha = 1f
        // `isEmpty() != false` is true both for a null list and for an empty one. The spinner
        // therefore shows on first display and stays hidden if a previous view already received
        // items.
        if (viewAdapter.currentList?.isEmpty() != false) {
            showProgress(true)
        }
    }

    private fun observe() {
        // Every emission stops the swipe indicator and hides progress, even a null one. Only a
        // non-null list is submitted to the adapter.
        viewModel.blockedUsersLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_blocked).isRefreshing = false
            showProgress(false)
            it?.let { viewAdapter.submitList(it) }
        })
        // networkStateLiveData is nullable. When it is null, no observer is registered and the
        // adapter never receives a network state.
        viewModel.networkStateLiveData?.observe(
            viewLifecycleOwner,
            Observer { viewAdapter.setNetworkState(it) })
    }
}
