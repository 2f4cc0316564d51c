/*
 * Shows a paged, pull-to-refresh list of lickers for a post or comment, under a toolbar with an up
 * button. onCreate builds the adapter and uses the fragment arguments to pick which view-model
 * load to start. The view callbacks then attach that adapter to the RecyclerView and feed it the
 * view model's paged list and network state. Refreshing, from a swipe or from every onResume, goes
 * through invalidateDataSource, and each list that arrives turns off the swipe spinner.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.adapter.LickersListAdapter
import com.dradavia.zoopix.android.view.viewmodel.LickersViewModel

class LickersFragment : ZoopixFragment() {

    private lateinit var viewModel: LickersViewModel
    private lateinit var viewAdapter: LickersListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes while the fragment is alive.
        viewModel = ViewModelProviders.of(this).get(LickersViewModel::class.java)

        // The adapter is created once per fragment, not per view. Its retry button forwards to the
        // view model, and item clicks go to the inherited errorListener.
        val onRetryClick = { viewModel.retry() }
        val onItemClick = errorListener
        viewAdapter = LickersListAdapter(onItemClick, onRetryClick)

        // With no arguments, no load is started. Missing ints read as 0, so userId=5, petId=7,
        // postId=9 with no commentId calls loadLickers(5, 7, 9).
        arguments?.let {
            if (it.getBoolean(ARG_FROM_PETSHOW, false)) {
                // The pet-show path passes only the post and comment ids and ignores the user and
                // pet ids.
                viewModel.loadPetShowPostLickers(it.getInt(ARG_POST_ID), it.getInt(ARG_COMMENT_ID))
            } else {
                if (it.getInt(ARG_COMMENT_ID, 0) == 0) {
                    viewModel.loadLickers(it.getInt(ARG_USER_ID), it.getInt(ARG_PET_ID), it.getInt(ARG_POST_ID))
                } else {
                    viewModel.loadLickers(
                        it.getInt(ARG_USER_ID),
                        it.getInt(ARG_PET_ID),
                        it.getInt(ARG_POST_ID),
                        it.getInt(ARG_COMMENT_ID)
                    )
                }
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lickers, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so requireView() is valid here; a fresh layout manager is
        // attached each time the view is recreated.
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list_lickers).apply {
            setLayoutManager(layoutManager)
            setAdapter(viewAdapter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_back)
        toolbar.title = resources.getString(R.string.title_licks)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
        // The listener does not clear the spinner itself; it stays on until the next paged list
        // reaches the observer in observe().
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_lickers).setOnRefreshListener {
            viewModel.invalidateDataSource()
        }

        observe()
    }

    private fun observe() {
        // Observing with viewLifecycleOwner drops these observers when the view is destroyed, so a
        // recreated view does not get duplicate subscriptions.
        viewModel.lickersLiveData.observe(viewLifecycleOwner, Observer { pagedList ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_lickers).isRefreshing = false
            viewAdapter.submitList(pagedList)
        })

        // Safe call: if this is null when the view is created, network-state updates never reach
        // the adapter for that view.
        viewModel.networkStateLiveData
            ?.observe(viewLifecycleOwner, Observer { networkState ->
                viewAdapter.setNetworkState(networkState)
            })
    }


    override fun onResume() {
        super.onResume()
        // Invalidating on every resume reloads the list whenever the screen returns, including the
        // first resume right after onCreate started a load.
        viewModel.invalidateDataSource()
    }

    override fun getContentName(): String {
        return "licks"
    }

    /**
     * Keys callers must use when building this fragment's argument Bundle.
     */
    companion object {
        const val ARG_USER_ID = "userId"
        const val ARG_PET_ID = "petId"
        const val ARG_POST_ID = "postId"
        const val ARG_COMMENT_ID = "commentId"
        const val ARG_FROM_PETSHOW = "fromPetShow"

        const val TAG = "LickersFragment"
    }
}
