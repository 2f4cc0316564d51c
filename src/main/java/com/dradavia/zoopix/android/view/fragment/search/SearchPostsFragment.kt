/*
 * Shows posts matching a search query in a three-column grid, or the post history when there is no
 * query. The data comes from a SearchPostsViewModel scoped to the host activity. onCreate gets the
 * view model and builds the adapter, onActivityCreated sets up the grid, and onViewCreated wires
 * refresh, the empty view and scrolling, then starts observing. The SearchListener callbacks
 * switch between history and query loading, set the empty-view text and subscribe to the view
 * model again. A searching overlay shown by onShowProgress stays visible until the posts LiveData
 * emits.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.view.EmptyRecyclerView
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchPostsViewModel

// A simple [Fragment] subclass.
class SearchPostsFragment : ZoopixFragment(), SearchTextFragment.SearchListener {
    /**
     * Stays null unless the host is an AppCompatActivity, so every use goes through a safe call.
     */
    private var viewModel: SearchPostsViewModel? = null

    private lateinit var viewManager: GridLayoutManager
    /**
     * Assigned only inside the AppCompatActivity branch of onCreate and read right after it, so
     * the fragment must be attached to an AppCompatActivity.
     */
    private lateinit var viewAdapter: GridPostListAdapter

    /**
     * Query from the previous submit, used to tell a repeated empty query from an empty one that
     * follows a real query.
     */
    var lastQuery: String? = null

    companion object {
        @JvmStatic
        fun newInstance(): SearchPostsFragment {
            return SearchPostsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity as? AppCompatActivity)?.let {
            // Scoped to the activity, so this view model instance outlives a recreated fragment.
            viewModel = ViewModelProviders.of(it).get(SearchPostsViewModel::class.java)
            // The first lambda retries the failed load; the second opens the post list at the
            // tapped position.
            viewAdapter = GridPostListAdapter(null, { viewModel?.retry() }) { position ->
                (activity as? AppCompatActivity)?.let { activity ->
                    NavigatorUtils.navigateToSearchPostList(activity, position)
                }
            }
        }

        viewAdapter.setFromSearch(true)
        // History is loaded up front so the screen shows recent posts before any query is typed.
        viewModel?.loadPostsHistory()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_posts, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewManager = GridLayoutManager(context, 3)
        // Type-0 items fill all 3 columns of a row, while every other item takes 1, giving three
        // posts per row.
        viewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // items of view type 0 take the whole row
                return if (viewAdapter.getItemViewType(position) == 0) 3 else 1
            }

        }

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_posts).apply {

            layoutManager = viewManager

            adapter = viewAdapter

            // Skips adding the spacing decoration when one is already present, so spacing is never
            // doubled.
            if (itemDecorationCount == 0) {
                addItemDecoration(SpacesItemDecoration(this.resources.getDimensionPixelSize(R.dimen.margin_1), 3))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_posts).setOnRefreshListener {
            // The refresh spinner is turned off in the posts observer when the new data arrives.
            viewModel?.invalidatePostsDataSource()
        }

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_posts).
            setEmptyView(requireView().findViewById<TextView>(R.id.empty_view_search_posts))

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_posts)?.apply {
            this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Dragging the list takes focus off the search box in the parent, which also
                    // dismisses the keyboard.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        (parentFragment as? SearchTextFragment)?.unFocusSearch()
                    }
                }
            })
        }

        requireView().findViewById<TextView>(R.id.empty_view_search_posts).apply {
            text = getString(R.string.no_recent_activity)
        }

        observe()
    }

    private fun observe() {
        viewModel?.postsLiveData?.observe(viewLifecycleOwner, Observer { posts ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_posts).isRefreshing = false

            requireView().findViewById<RelativeLayout>(R.id.searching_container)?.gone()

            posts?.let {
                if (posts.size > 0) {
                    requireView().findViewById<TextView>(R.id.empty_view_search_posts).gone()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_posts)?.visible()
                } else {
                    requireView().findViewById<TextView>(R.id.empty_view_search_posts).visible()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_posts)?.gone()
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.empty_view_search_posts).visible()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_posts)?.gone()
            }

            // A null list is submitted too, which empties the adapter.
            viewAdapter.submitList(posts)

        })

        viewModel?.networkStateLiveData?.observe(viewLifecycleOwner, Observer { networkState ->
            viewAdapter.setNetworkState(networkState)
        })
    }

    override fun getContentName(): String = "search_by_posts"

    override fun onQueryTextSubmit(query: String?) {
        // A null query, or an empty query after "cat", loads history. An empty query after another
        // empty one goes to the else branch and calls loadPosts("").
        if (query == null || (query.isEmpty() && query != lastQuery)) {
            requireView().findViewById<TextView>(R.id.empty_view_search_posts)?.apply {
                text = getString(R.string.no_recent_activity)
            }
            viewModel?.loadPostsHistory()
        } else {
            requireView().findViewById<TextView>(R.id.empty_view_search_posts)?.apply {
                text = getString(R.string.no_results_found)
            }
            query?.let {
                viewModel?.loadPosts(query)
            }
        }
        lastQuery = query
        // Subscribes to the view model's LiveData again after the load.
        this.observe()
    }

    override fun onShowProgress(query: String?) {
        // A null or empty query shows the generic searching text; otherwise the query is put into
        // the message.
        requireView().findViewById<TextView>(R.id.searching_text)?.text =
            if (query.isNullOrEmpty()) context?.getString(R.string.searching)
            else context?.getString(R.string.searching_text, query)

        requireView().findViewById<TextView>(R.id.empty_view_search_posts)?.gone()
        requireView().findViewById<RelativeLayout>(R.id.searching_container)?.visible()
    }

    override fun onClearHistory() {
        // Clears the stored history, then subscribes to the view model's LiveData again.
        viewModel?.clearPostsHistory()
        this.observe()
    }
}
