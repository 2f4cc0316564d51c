/*
 * Shows a profile's posts as a paged list inside a profile fragment, covering that fragment's main
 * container while it is resumed. onCreate builds the list adapter and takes its view models from
 * the parent fragment when that parent shows another user's profile, or from the activity
 * otherwise, so the list reads the same data as its parent. observe() adds the posts and
 * network-state streams on top of the base observers. On resume it marks the parent's list flag
 * and, when the current navigation destination is the parent's screen, makes its back toolbar the
 * action bar; onDestroy hands the action bar back to the parent's profile toolbar.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnSelectedDelegate
import com.dradavia.zoopix.android.view.adapter.UserProfilePostListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.PostListFragment
import com.dradavia.zoopix.android.view.viewmodel.FeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel

class ProfilePostListFragment : PostListFragment(),
    OnSelectedDelegate, MainActivity.OnBackPressedListener {


    override fun observe() {
        super.observe()

        userProfileViewModel.postsLiveData.observe(viewLifecycleOwner, object :
            Observer<PagedList<Post>> {
            override fun onChanged(posts: PagedList<Post>?) {

                // Every emission, null included, ends a running swipe refresh.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_posts).setRefreshing(false)

                // A null list is not submitted, so the adapter keeps showing its previous
                // list.
                if (posts == null) {
                    return
                }

                listViewAdapter?.submitList(posts)

            }
        })


        userProfileViewModel.networkStateLiveData?.observe(viewLifecycleOwner, object :
            Observer<NetworkState> {
            override fun onChanged(networkState: NetworkState?) {
                // Forwarded to the adapter as is, null included.
                listViewAdapter?.setNetworkState(networkState)
            }
        })

    }

    /**
     * Assigned in onCreate only when there is a parent fragment, using the same scope as the
     * parent's own ProfileViewModel.
     */
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var userProfileViewModel: UserProfileViewModel
    private lateinit var feedViewModel: FeedViewModel

    /**
     * Invalidates both paged sources: the profile's posts and the feed.
     */
    public override fun invalidateDataSource() {
        userProfileViewModel.invalidateDataSource()
        feedViewModel.invalidateDataSource()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The retry lambda reads userProfileViewModel when it runs, not now, so assigning it later
        // in this method is enough.
        this.listViewAdapter = UserProfilePostListAdapter(this,
            this,
            getContentName(),
            { userProfileViewModel.retry() },
            errorListener
        )

        // another user's profile keeps its view models in the parent fragment, the own profile in the activity
        val parentFragment = parentFragment
        if (parentFragment != null) {
            // Matching the parent's scope lets this list share the ProfileViewModel that another
            // user's profile keeps in its own fragment, while the feed stays activity-wide.
            if (parentFragment is OtherProfileFragment) {

                profileViewModel = ViewModelProviders.of(parentFragment).get(ProfileViewModel::class.java)
                userProfileViewModel =
                    ViewModelProviders.of(parentFragment).get(UserProfileViewModel::class.java)

                activity?.let {
                    feedViewModel = ViewModelProviders.of(it).get(FeedViewModel::class.java)
                }

            } else {

                activity?.let {
                    profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
                    userProfileViewModel =
                        ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
                    feedViewModel = ViewModelProviders.of(it).get(FeedViewModel::class.java)
                }
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_back)

        toolbar.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_posts)
    }


    override fun onSelected() {
        checkIfVisibleAndSetUpBackNavigation()
    }

    override fun onResume() {
        super.onResume()

        val parentFragment = parentFragment
        // Marks the list as open, so the parent's doBack closes it and the parent's observers keep
        // the main container hidden.
        if (parentFragment is ProfileFragment) {
            parentFragment.isListViewSelected = true
        }

        if (parentFragment != null) {
            // The parent's main container is hidden each time the list resumes;
            // ProfileFragment.doBack shows it again.
            val mainProfileContainerCl = parentFragment.requireView().findViewById<ConstraintLayout>(R.id.main_profile_container)
            if (mainProfileContainerCl != null)
                mainProfileContainerCl.gone()
        }

        checkIfVisibleAndSetUpBackNavigation()
    }

    private fun checkIfVisibleAndSetUpBackNavigation() {

        var isListViewSelected = false

        val parentFragment = parentFragment
        if (parentFragment is ProfileFragment) {
            isListViewSelected = parentFragment.isListViewSelected
        }

        // OtherProfileFragment is tested first because it is also a ProfileFragment and belongs to
        // a different destination.
        if (parentFragment is OtherProfileFragment) {

            val navController = NavigatorUtils.currentController
            if (navController != null) {
                val destination = navController.currentDestination
                // The toolbar is taken only when the navigation controller is on the parent's
                // screen and the list is open, so a list behind another screen leaves the action
                // bar alone.
                if (destination?.getId() == R.id.other_profile_dest) {

                    if (isListViewSelected) {
                        setupActionBarAndBackNavigation()
                    }
                }
            }
        } else if (parentFragment is ProfileFragment) {

            val navController = NavigatorUtils.currentController
            if (navController != null) {
                val destination = navController.currentDestination
                if (destination?.getId() == R.id.profile_dest || destination?.getId() == R.id.main_profile_dest) {

                    if (isListViewSelected) {
                        setupActionBarAndBackNavigation()
                    }
                }
            }
        }
    }

    /**
     * Requires an AppCompatActivity host, because the cast is unchecked.
     */
    private fun setupActionBarAndBackNavigation() {

        (activity as AppCompatActivity).setSupportActionBar(
            this.requireView().findViewById(
                R.id.toolbar_back
            )
        )

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onDestroy() {

        // The parent's toolbar is restored only while the parent fragment still has a view.
        if (parentFragment?.view != null) {

            // hand the action bar back to the parent's toolbar
            (activity as? AppCompatActivity)?.setSupportActionBar(
                parentFragment?.requireView()?.findViewById(
                    R.id.toolbar_profile
                )
            )
        }

        super.onDestroy()
    }

    override fun getContentName(): String {
        return "posts"
    }
}
