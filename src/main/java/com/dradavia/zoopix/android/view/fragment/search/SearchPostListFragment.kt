/*
 * Lists posts opened from search by reusing PostListFragment's screen, with an activity-scoped
 * SearchPostsViewModel as the data source. onCreate builds the PostListAdapter before fetching the
 * view model. invalidateDataSource and observe are overridden, so the base class's refresh and
 * observe paths reach this view model.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.adapter.PostListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.fragment.PostListFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchPostsViewModel

class SearchPostListFragment : PostListFragment() {

    override fun getContentName(): String = "search_by_posts_list"

    /**
     * Assigned only when an activity exists in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SearchPostsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter can be built before viewModel is assigned because the retry lambda reads
        // viewModel only when it is invoked.
        listViewAdapter =
            PostListAdapter(
                this as PostOptionsListener,
                this as ShareOptionsListener,
                { viewModel.retry() },
                contentName,
                errorListener = errorListener
            )

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(SearchPostsViewModel::class.java)
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title TextView sits inside the back toolbar, so it is looked up through the toolbar.
        requireView().findViewById<Toolbar>(R.id.toolbar_back).findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_posts)
    }

    override fun invalidateDataSource() {
        viewModel.invalidatePostsDataSource()
    }

    override fun observe() {
        // The base class's observers are registered first, and this class's observers are added
        // after them.
        super.observe()
        viewModel.postsLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_posts).isRefreshing = false

            // A null list is not submitted, so the adapter keeps its previous items. The refresh
            // spinner stops on every emission.
            it?.also {  posts ->
                listViewAdapter?.submitList(posts)
            }
        })
        // Network state goes to the adapter on every emission.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer {
            listViewAdapter?.setNetworkState(it)
        })
    }
}
