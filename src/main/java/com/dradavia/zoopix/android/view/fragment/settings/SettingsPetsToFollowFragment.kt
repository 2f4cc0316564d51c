/*
 * Shows a vertical, refreshable list of pets from FindFriendsViewModel on a settings screen with
 * its own toolbar. onCreate builds the view model and the adapter. onViewCreated sets up the
 * toolbar, pull-to-refresh and the observers. onActivityCreated, which runs after onViewCreated,
 * attaches the adapter to the RecyclerView. Pull-to-refresh invalidates the data source, and the
 * refresh spinner is only cleared when the pet list emits again.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.adapter.PetListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.FindFriendsViewModel

class SettingsPetsToFollowFragment : ZoopixFragment() {
    companion object {
        const val TAG = "SettingsPetsToFollowFragment"
        fun newInstance(): SettingsPetsToFollowFragment {
            return SettingsPetsToFollowFragment()
        }
    }

    private lateinit var viewAdapter: PetListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewModel: FindFriendsViewModel

    override fun getContentName(): String {
       return "pets to follow"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_pets_to_follow, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter used here is the one created in onCreate, which always runs before this
        // callback, so the lateinit field is already set.
        viewManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list_pets).apply {
            // use a linear layout manager
            layoutManager = viewManager

            // specify the viewAdapter
            adapter = viewAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(FindFriendsViewModel::class.java)
        // The trailing lambda is the adapter's retry action and sends the retry to the view model;
        // load errors go to the errorListener inherited from ZoopixFragment.
        viewAdapter = PetListAdapter(PetListAdapter.PetListStyle.PetListStyleVertical, errorListener = errorListener) {
            viewModel.retry()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_pets_to_follow) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_pets_to_follow) as? Toolbar)?.title = ""
        requireView().findViewById<TextView>(R.id.txt_setting_title).apply {
            text = getString(R.string.settings_list_friends_pets_to_follow)
        }

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The spinner is not stopped here; it stays on until petsLiveData delivers the reloaded
        // list to the observer in observe().
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            viewModel.invalidateDataSource()
        }
        observe()
    }

    /**
     * Must run after the view exists, because it reads viewLifecycleOwner and requireView().
     */
    fun observe() {
        // The owner lambda returns the view lifecycle whenever it is asked, so this observation
        // ends with the view, not the fragment.
        viewModel.petsLiveData.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer { items ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
            // A null list throws. An empty list is skipped, so a refresh that returns zero pets
            // leaves the previous items on screen.
            if (items == null) throw NullPointerException()
            if (items.size > 0) {
                viewAdapter.submitList(items)
            }
        })
        // networkStateLiveData is nullable; when it is null nothing is observed, and the adapter
        // never gets a network state.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer {networkState -> viewAdapter.setNetworkState(networkState) })
    }
}
