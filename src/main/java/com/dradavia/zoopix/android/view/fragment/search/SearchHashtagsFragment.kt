/*
 * Shows hashtag search results, or the hashtag history when there is no query, in a paged list
 * inside a swipe-to-refresh layout. It takes its data from a view model scoped to this fragment.
 * It reacts to SearchTextFragment.SearchListener callbacks: onShowProgress shows a searching
 * banner, and onQueryTextSubmit and onClearHistory ask the view model for new data. Each
 * paged-list emission then hides the banner and picks between the list and an empty-state text.
 * The adapter and view model must exist before the view callbacks run, so they are created in
 * onCreate.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Hashtag
import com.dradavia.zoopix.android.view.EmptyRecyclerView
import com.dradavia.zoopix.android.view.adapter.HashTagListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchHashtagsViewModel
import kotlin.jvm.JvmStatic

class SearchHashtagsFragment : ZoopixFragment(), SearchTextFragment.SearchListener {

    /**
     * Nullable and set in onCreate, so every later call goes through a safe call and does nothing
     * if it was never set.
     */
    private var viewModel: SearchHashtagsViewModel? = null
    private lateinit var viewAdapter: HashTagListAdapter
    override fun getContentName(): String = "search_by_hashtags"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SearchHashtagsViewModel::class.java)
        // The adapter is made here, before any view exists, because both onActivityCreated and the
        // observer use this lateinit field.
        viewAdapter = HashTagListAdapter()
        // Starts the history load before the view exists, so the first emission can show recent
        // hashtags.
        viewModel?.loadHashtagsHistory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_hashtags, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val viewManager = LinearLayoutManager(context)

        // This attaches the adapter to the list created in onCreateView.
        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_hashtags).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pulling to refresh invalidates the data source. The observer clears the spinner on the
        // next emission.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_hashtags).setOnRefreshListener {
            viewModel?.invalidateHashtagsDataSource()
        }

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_hashtags)
            .setEmptyView(requireView().findViewById<TextView>(R.id.empty_view_search_hashtags))

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_hashtags)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Drop the search field focus once the user starts dragging the list
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (parentFragment as? SearchTextFragment)?.unFocusSearch()
                }
            }
        })

        // The empty text starts as the no-history message. onQueryTextSubmit later switches it
        // between that and the no-results message.
        requireView().findViewById<TextView>(R.id.empty_view_search_hashtags).text = getString(R.string.no_recent_activity)
        observe()
    }

    /**
     * Reads hashtagsLiveData at call time and adds an observer tied to the fragment's lifecycle.
     * Every call site calls this again after asking the view model for new data.
     */
    private fun observe() {
        viewModel?.hashtagsLiveData?.observe(
            this,
            Observer<PagedList<Hashtag>?>
            {
                // Every emission, empty or not, ends a pending refresh and hides the banner that
                // onShowProgress made visible.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_hashtags).isRefreshing = false
                requireView().findViewById<RelativeLayout>(R.id.searching_container)?.gone()

                // Falls back to the empty view when there is no list or no swipe layout
                it?.run {
                    // For example, a list of 3 hashtags shows the swipe layout and hides the empty
                    // text. A list of 0 does the reverse.
                    if (size > 0) {
                        requireView().findViewById<TextView>(R.id.empty_view_search_hashtags).gone()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_hashtags)?.visible()
                    } else {
                        requireView().findViewById<TextView>(R.id.empty_view_search_hashtags).visible()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_hashtags)?.gone()
                    }

                } ?: requireView().findViewById<TextView>(R.id.empty_view_search_hashtags).visible()
                    .also { requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_hashtags)?.gone() }

                // A null list is still submitted, so the adapter shows no rows.
                viewAdapter.submitList(it)
            })
    }

    override fun onQueryTextSubmit(query: String?) {
        // For example, "cat" loads results and sets the no-results text. null or "" loads the
        // history instead.
        if (query != null && query.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.empty_view_search_hashtags)
                ?.text = getString(R.string.no_results_found)
            viewModel?.loadHashtags(query)
        } else {
            requireView().findViewById<TextView>(R.id.empty_view_search_hashtags)
                ?.text = getString(R.string.no_recent_activity)
            viewModel?.loadHashtagsHistory()
        }

        observe()
    }

    override fun onShowProgress(query: String?) {
        requireView().findViewById<TextView>(R.id.searching_text)
            ?.text = if (query.isNullOrEmpty()) {
                context?.getString(R.string.searching)
            } else {
                context?.getString(R.string.searching_text, query)
            }

        requireView().findViewById<TextView>(R.id.empty_view_search_hashtags)?.gone()
        requireView().findViewById<RelativeLayout>(R.id.searching_container)?.visible()
    }

    override fun onClearHistory() {
        // The observer is added again so the cleared history reaches the list.
        viewModel?.clearHashtagsHistory()
        observe()
    }

    companion object {
        @JvmStatic
        fun newInstance() = SearchHashtagsFragment()
    }
}
