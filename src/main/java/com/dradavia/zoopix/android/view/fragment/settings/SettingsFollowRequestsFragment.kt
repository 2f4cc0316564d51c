/*
 * Shows follow requests in a list with pull-to-refresh and an empty view. FollowRequestsViewModel
 * supplies the list and the network state, and the activity-scoped MainViewModel signals a pet
 * switch. onCreate builds the adapter, onCreateView registers the observers, onViewCreated wires
 * the toolbar, the empty view and the refresh gesture, and onActivityCreated attaches the adapter
 * to the list. Each list emission clears both spinners and hands the list to the adapter.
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
import com.dradavia.zoopix.android.view.adapter.FollowRequestsListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.FollowRequestsViewModel
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel

class SettingsFollowRequestsFragment : ZoopixFragment() {
    companion object {
        const val TAG = "FollowRequestsFragment"
    }

    private lateinit var viewModel: FollowRequestsViewModel
    /**
     * Shared with the host activity. It is assigned in onCreate only when an activity is attached,
     * and observe() reads it.
     */
    private lateinit var mainViewModel: MainViewModel

    private lateinit var viewAdapter: FollowRequestsListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(FollowRequestsViewModel::class.java)
        val activity = this.activity
        if (activity != null) {
            mainViewModel = ViewModelProviders.of(activity).get(MainViewModel::class.java)
        }

        // The first callback drops the current data source and redraws the rows. The second asks
        // the view model to retry. The adapter decides when each one is called.
        viewAdapter =
            FollowRequestsListAdapter({
                viewModel.invalidateDataSource()
                viewAdapter.notifyDataSetChanged()
            }, {
                viewModel.retry()
            })
    }

    override fun getContentName(): String = "follow_requests"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The observers are registered before the view is returned. LiveData delivers only once
        // the view lifecycle has started, so requireView() inside them finds the inflated layout.
        observe()
        return inflater.inflate(
            R.layout.fragment_settings_follow_requests, container, false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated, so the empty view is already set when the adapter is
        // attached.
        with(requireView().findViewById<EmptyRecyclerView>(R.id.list_follow_requests)) {
            this.layoutManager = LinearLayoutManager(this@SettingsFollowRequestsFragment.context)
            this.adapter = viewAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_follow_requests) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_follow_requests) as? Toolbar)?.title = ""
        // The title goes in a separate TextView. The toolbar's own title is blanked just above so
        // that only this one shows.
        val txtTitle = requireView().findViewById(R.id.txt_setting_title) as TextView
        txtTitle.text = getString(R.string.title_follow_requests)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        requireView().findViewById<EmptyRecyclerView>(R.id.list_follow_requests)
            .setEmptyView(requireView().findViewById<LinearLayout>(R.id.follow_requests_empty_list))
        // A pull only invalidates the data. The refresh spinner is turned off when the next list
        // arrives in observe().
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_follow_requests)
            .setOnRefreshListener {
                viewModel.invalidateDataSource()
            }

        // Makes the progress container fully opaque before showProgress may show it below.
        requireView().findViewById<View>(R.id.progress_container)?.let {
            it.alpha = 1F
        }
        // Show the spinner only while there is nothing loaded yet
        if (viewAdapter.currentList == null || viewAdapter.currentList!!.isEmpty())
            showProgress(true)
    }

    private fun observe() {
        // Every emission stops both the pull-to-refresh spinner and the progress spinner, even
        // when the value is null. Only a non-null list is submitted.
        viewModel.followRequestsLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_follow_requests).isRefreshing =
                false
            showProgress(false)
            it?.let { viewAdapter.submitList(it) }
        })

        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer {
            // Only true triggers a reload. Writing false back stops the same switch from reloading
            // again, though postValue applies it later.
            if (it == true) {
                viewModel.invalidateDataSource()
                mainViewModel.switchedPet.postValue(false)
            }
        })

        // If the view model has no network state LiveData, the adapter never receives a network
        // state.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
        })
    }
}
