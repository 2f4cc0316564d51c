/*
 * Shows the explore feed as a paged, pull-to-refresh post list backed by a SearchViewModel.
 * onCreate builds the PostListAdapter and gets the view model from the host activity. observe then
 * sends each post page and network state to that adapter, and invalidateDataSource hands refreshes
 * to the view model.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.adapter.PostListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.PostListFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel

class ExplorePostListFragment: PostListFragment() {
    private lateinit var viewModel: SearchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The retry lambda reads viewModel only when it runs, so the adapter can be built before
        // viewModel is assigned below.
        listViewAdapter = PostListAdapter(
            this, this,
            {    viewModel.retry()  },
            getContentName(),
            errorListener = errorListener
        )

        activity?.let {
            // Scoping to the activity gives every fragment of that activity that asks for
            // SearchViewModel this same instance.
            viewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbarBack: Toolbar = requireView().findViewById(R.id.toolbar_back)
        val title = toolbarBack.findViewById<TextView>(R.id.toolbar_title)
        title.text = resources.getString(R.string.feed_explore_title)

    }

    override fun invalidateDataSource() {
        viewModel.invalidateDataSource()
    }

    override fun observe() {
        super.observe()
        viewModel.postsLiveData.observe(viewLifecycleOwner,
            Observer<PagedList<Post>> { posts: PagedList<Post>? ->
                val postSwipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipe_posts)

                // Any delivery ends the refresh spinner, including null or empty lists.
                postSwipeRefreshLayout.isRefreshing = false

                // Null or empty lists are not submitted, so a refresh that returns 0 posts leaves
                // the previous posts on screen.
                if (posts != null && posts.size > 0) {

                    // Clearing with null before submitting makes the adapter take the new list as
                    // a replacement rather than diffing it against the current one.
                    listViewAdapter?.submitList(null)
                    listViewAdapter?.submitList(posts)

                }

            })

        // When the view model exposes no network state, the adapter never receives one.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner,
            Observer<NetworkState> { networkState ->
                listViewAdapter?.setNetworkState(networkState)
            })
    }

    /**
     * Also passed to the adapter when it is built in onCreate.
     */
    override fun getContentName(): String {
        return "explore_post_list"
    }



}
