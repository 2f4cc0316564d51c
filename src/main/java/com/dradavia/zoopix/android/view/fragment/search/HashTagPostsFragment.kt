/*
 * Shows the posts for one hashtag in a three-column grid under a toolbar titled with that hashtag.
 * onCreate reads the hashtag from the arguments and builds a GridPostListAdapter whose item clicks
 * go to NavigatorUtils. It then gets the activity-scoped SearchPostsByHashtagViewModel and starts
 * loading that hashtag. onViewCreated sets up the toolbar and up arrow, registers the observers,
 * and attaches the grid to the RecyclerView.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchPostsByHashtagViewModel

class HashTagPostsFragment: ZoopixFragment() {

    /**
     * Created in onViewCreated, while viewAdapter is created in onCreate.
     */
    private lateinit var viewManager: GridLayoutManager
    private lateinit var viewAdapter: GridPostListAdapter

    /**
     * A missing string under HASHTAG_ARG becomes an empty hashtag.
     */
    private lateinit var hashtag: String

    /**
     * Stays null if there is no activity in onCreate, and then retry, load and the observers all
     * do nothing.
     */
    private var viewModel: SearchPostsByHashtagViewModel? = null

    companion object {
        /**
         * Argument key for the hashtag string, also read by HashtagPostsListFragment.
         */
        const val HASHTAG_ARG = "hashtag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            hashtag = it.getString(HASHTAG_ARG) ?: ""
        }

        viewAdapter = GridPostListAdapter(
            retry = { viewModel?.retry() },
            onItemClick = {
                (activity as? AppCompatActivity)?.let { activity ->
                    NavigatorUtils.navigateToSearchHashtagPostList(
                        activity,
                        it,
                        hashtag
                    )
                }
            })
        viewAdapter.setFromSearch(true)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(SearchPostsByHashtagViewModel::class.java)
            // Any fragment that gets SearchPostsByHashtagViewModel from the same activity shares
            // this instance and what it loads here.
            viewModel?.load(hashtag)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_hash_tag_posts, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the soft keyboard on arrival.
        activity?.hideKeyboard()

        val titleText = requireView().findViewById<TextView>(R.id.toolbar_title)
        // The hashtag is inserted as the format argument of the hashtag_text string.
        titleText.text = getString(R.string.hashtag_text, hashtag)

        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar_back)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (getActivity() as AppCompatActivity).supportActionBar
        // Shows the up arrow on the toolbar that was just made the action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        observe()

        // With three spans per row, ordinary items take one span each, so three posts sit side by
        // side.
        viewManager = GridLayoutManager(context, 3)
        // Returning 3 for view type 0 makes that item fill its own row, and the next item starts a
        // new one.
        viewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 0 spans the full row
                return when (viewAdapter.getItemViewType(position)) {
                    0 -> 3
                    else -> 1
                }
            }
        }


        view.findViewById<RecyclerView>(R.id.list_hashtag_posts).apply {
            adapter = viewAdapter
            layoutManager = viewManager
        }

        observe()


    }


    /**
     * Uses viewLifecycleOwner, so it must run only after the view exists. Each list is submitted
     * as delivered, including null, which empties the grid.
     */
    fun observe(){
        val postsList: LiveData<PagedList<Post>>? = viewModel?.postsLiveData
        postsList?.observe(viewLifecycleOwner,
            Observer<PagedList<Post>> { posts ->
                viewAdapter.submitList(posts)
            })

        viewModel?.networkStateLiveData?.observe(viewLifecycleOwner,
            Observer<NetworkState> { networkState ->
                viewAdapter.setNetworkState(networkState)

            })

    }

    /**
     * Name this fragment reports for its content.
     */
    override fun getContentName(): String {
        return "hashtag_posts"
    }

}
