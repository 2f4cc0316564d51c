/*
 * Shows a paged list of a pet's followers, or of the pets it follows, picked from the fragment
 * arguments. onCreate reads the arguments and asks FollowersViewModel to load either the logged-in
 * pet's own list or another pet's list. onViewCreated sets up the toolbar and listeners and starts
 * observing, and onActivityCreated attaches FollowersListAdapter to the RecyclerView. Each new
 * PagedList clears the adapter. It then shows the list, or one of four empty-state layouts once
 * the network state is DONE. Swipe-to-refresh and onResume both call invalidateDataSource.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.FollowersListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.viewmodel.FollowersViewModel
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel

class FollowersFragment : ZoopixFragment() {

    override fun getContentName() = "followers"

    /**
     * Any value other than TYPE_FOLLOWERS is treated as the following list, both when loading and
     * when picking the title and empty layout.
     */
    private var type = TYPE_FOLLOWERS
    /**
     * userId and petId stay 0 when the arguments lack them.
     */
    private var userId = 0
    private var petId = 0
    private lateinit var viewModel: FollowersViewModel
    private lateinit var mainViewModel: MainViewModel
    private lateinit var viewAdapter: FollowersListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list view model is scoped to this fragment, while mainViewModel is fetched from the
        // activity so it is shared with the activity.
        viewModel = ViewModelProviders.of(this).get(FollowersViewModel::class.java)
        activity?.let {
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        // The adapter's retry callback calls viewModel.retry.
        viewAdapter = FollowersListAdapter(errorListener, {
            viewModel.retry()
        })
        arguments?.let {
            type = it.getInt(ARG_TYPE, TYPE_FOLLOWERS)
            userId = it.getInt(ARG_USER_ID, 0)
            petId = it.getInt(ARG_PET_ID, 0)
            // loggedPetId is null when UserUtils returns no current pet, and then none of the when
            // branches match, so no load is requested.
            val loggedPetId = UserUtils.getCurrentPet(context as AppCompatActivity)?.id

            // The logged-in pet's own lists are loaded through the "my" endpoints
            when {
                type == TYPE_FOLLOWERS && loggedPetId != null && petId == loggedPetId ->
                    viewModel.loadMyFollowers(petId)
                type == TYPE_FOLLOWERS && loggedPetId != null && petId != loggedPetId ->
                    viewModel.loadFollowers(userId, petId)

                // For example, type 1 with petId 5 and logged pet 5 calls loadMyFollowing(5),
                // while petId 8 calls loadFollowing(userId, 8).
                type != TYPE_FOLLOWERS && loggedPetId != null && petId == loggedPetId ->
                    viewModel.loadMyFollowing(petId)
                type != TYPE_FOLLOWERS && loggedPetId != null && petId != loggedPetId ->
                    viewModel.loadFollowing(userId, petId)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_followers, container, false)

    /**
     * This runs after onViewCreated, so the adapter already exists from onCreate when observe()
     * registers and can receive lists before it is attached to the RecyclerView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list_followers).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title follows the same type split as loading: TYPE_FOLLOWERS gets the followers
        // title, and any other value gets the following title.
        if (type == TYPE_FOLLOWERS) {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_followers)
        } else {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_following)
        }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_back))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The refresh spinner is turned off in the list observer when the next PagedList arrives,
        // not here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_followers).setOnRefreshListener {
            viewModel.invalidateDataSource()
        }

        requireView().findViewById<Button>(R.id.btn_find_animals).setOnClickListener {
            if (activity != null) {
                // postValue hands the request to the activity-scoped MainViewModel instead of
                // navigating from this fragment.
                mainViewModel.openExplore.postValue(true)
            }
        }
        observe()
    }

    private fun observe() {
        // Both observers are bound to viewLifecycleOwner, so they are removed when the fragment's
        // view is destroyed.
        viewModel.followersLiveData.observe(viewLifecycleOwner, object : Observer<PagedList<Follower>> {
            override fun onChanged(pagedList: PagedList<Follower>?) {
                // Clearing the adapter first means each emission replaces the old list rather than
                // diffing against it.
                viewAdapter.submitList(null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_followers).isRefreshing = false
                if (pagedList != null) {
                    // An empty or null list shows the empty state only when loading is DONE.
                    // Otherwise the visible layouts are left unchanged while the list stays
                    // cleared.
                    if (pagedList.size > 0) {
                        showFollowing()
                        viewAdapter.submitList(pagedList)
                    } else if (viewModel.networkStateLiveData?.value == NetworkState.DONE) {
                        handleEmpty()
                    }
                } else if (viewModel.networkStateLiveData?.value == NetworkState.DONE) {
                    handleEmpty()
                }
            }
        })
        // networkStateLiveData is nullable. If it is null here, no network observer is added and
        // the DONE checks above never pass.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, object : Observer<NetworkState> {
            override fun onChanged(networkState: NetworkState?) {
                // The adapter receives every network state.
                viewAdapter.setNetworkState(networkState)
            }
        })
    }

    /**
     * Shows the list and hides all four empty layouts, the reverse of the four empty-state methods
     * below.
     */
    private fun showFollowing() {
        requireView().findViewById<RecyclerView>(R.id.list_followers)?.visible()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_other)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_other)?.gone()
    }

    /**
     * The "me" or "other" variant is chosen by comparing userId, not petId, with the current pet's
     * ownerId. For example, userId 7 with ownerId 7 gives the "me" layout, and a missing current
     * pet always gives "other". Nothing changes when context is null.
     */
    private fun handleEmpty() {
        type.let {
            context?.let { context ->
                if (it == TYPE_FOLLOWERS) {
                    if (userId == UserUtils.getCurrentPet(context)?.ownerId) {
                        showMyFollowersEmpty()
                    } else {
                        showOtherFollowersEmpty()
                    }
                } else {
                    if (userId == UserUtils.getCurrentPet(context)?.ownerId) {
                        showMyFollowingsEmpty()
                    } else {
                        showOtherFollowingsEmpty()
                    }
                }
            }
        }
    }

    /**
     * Each of these four methods makes exactly one empty layout visible and hides the other three
     * and the list.
     */
    private fun showMyFollowingsEmpty() {
        requireView().findViewById<LinearLayout>(R.id.followers_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_other)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_me)?.visible()
        requireView().findViewById<LinearLayout>(R.id.following_empty_other)?.gone()
        requireView().findViewById<RecyclerView>(R.id.list_followers)?.gone()
    }

    private fun showMyFollowersEmpty() {
        requireView().findViewById<LinearLayout>(R.id.followers_empty_me)?.visible()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_other)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_other)?.gone()
        requireView().findViewById<RecyclerView>(R.id.list_followers)?.gone()
    }

    private fun showOtherFollowersEmpty() {
        requireView().findViewById<LinearLayout>(R.id.followers_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_other)?.visible()
        requireView().findViewById<LinearLayout>(R.id.following_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_other)?.gone()
        requireView().findViewById<RecyclerView>(R.id.list_followers)?.gone()
    }

    private fun showOtherFollowingsEmpty() {
        requireView().findViewById<LinearLayout>(R.id.followers_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.followers_empty_other)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_me)?.gone()
        requireView().findViewById<LinearLayout>(R.id.following_empty_other)?.visible()
        requireView().findViewById<RecyclerView>(R.id.list_followers)?.gone()
    }

    /**
     * The data source is invalidated on every resume, including the first one after onCreate has
     * already requested a load.
     */
    override fun onResume() {
        super.onResume()
        this.viewModel.invalidateDataSource()
    }

    /**
     * Callers pass ARG_TYPE as an int, either TYPE_FOLLOWERS or TYPE_FOLLOWING, with ARG_USER_ID
     * and ARG_PET_ID as ints.
     */
    companion object {
        const val ARG_TYPE = "type"
        const val TYPE_FOLLOWERS = 0
        const val TYPE_FOLLOWING = 1

        const val ARG_USER_ID = "userId"
        const val ARG_PET_ID = "petId"
    }

}
