/*
 * Shows one hashtag's posts as a paged, pull-to-refresh list. It reads the hashtag under
 * HashTagPostsFragment's argument key and builds a PostListAdapter that retries through the view
 * model. The activity-scoped SearchPostsByHashtagViewModel it uses is not told to load anything
 * here, so the list shows whatever that shared instance has loaded.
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
import com.dradavia.zoopix.android.view.viewmodel.SearchPostsByHashtagViewModel

class HashtagPostsListFragment : PostListFragment() {

    /**
     * Used only for the toolbar title.
     */
    private lateinit var hashtag: String

    /**
     * Null when onCreate runs without an activity, which turns retry, invalidation and both
     * observers into no-ops.
     */
    private var viewModel: SearchPostsByHashtagViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            hashtag = it.getString(HashTagPostsFragment.HASHTAG_ARG) ?: ""
        }

        listViewAdapter = PostListAdapter(
            this,
            this,
            {
                viewModel?.retry()
            },
            getContentName(),
            errorListener = errorListener
        )

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(SearchPostsByHashtagViewModel::class.java)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbarBack: Toolbar = requireView().findViewById(R.id.toolbar_back)
        val title = toolbarBack.findViewById<TextView>(R.id.toolbar_title)
        // The hashtag is the format argument of the hashtag_text string.
        title.text = getString(R.string.hashtag_text, hashtag)

    }

    /**
     * Refreshing delegates to the shared view model, and nothing happens if it is null.
     */
    override fun invalidateDataSource() {
        viewModel?.invalidateDataSource()
    }

    override fun observe() {
        super.observe()
        viewModel?.postsLiveData?.observe(viewLifecycleOwner,
            Observer<PagedList<Post>> { posts: PagedList<Post>? ->
                val postSwipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipe_posts)

                // Any delivery ends the refresh spinner, including a null one.
                postSwipeRefreshLayout.isRefreshing = false

                // The list is submitted directly, so it is diffed against the current one; a null
                // result keeps the current posts.
                if (posts != null) {
                    listViewAdapter?.submitList(posts)
                }
            })

        // Forwards each network state to the adapter so it can show loading or error rows.
        viewModel?.networkStateLiveData?.observe(viewLifecycleOwner,
            Observer<NetworkState> { networkState ->
                listViewAdapter?.setNetworkState(networkState)
            })

    }

    /**
     * Also passed to the adapter when it is built in onCreate.
     */
    override fun getContentName(): String {
        return "hashtag_posts_list"
    }

}
