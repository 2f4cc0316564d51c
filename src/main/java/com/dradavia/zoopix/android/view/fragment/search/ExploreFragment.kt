/*
 * Hosts the explore tab: a three-column grid of posts fed by an activity-scoped SearchViewModel, a
 * horizontal strip of category filters headed by a fixed zootivities entry, a search box that
 * hands off to a separate search-text screen, and chat and notification buttons exposed to the
 * handler interfaces. View models are fetched in onCreate and views are wired in onViewCreated,
 * which then calls observe() so that LiveData drives the grid, the filters and the loading and
 * error panels. Swipe-to-refresh and the error page's reload button both run refresh(), which
 * invalidates the posts and re-requests categories, zootivities, chat flags and pet show status.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.SearchFilterAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.adapter.interfaces.ChatButtonHandler
import com.dradavia.zoopix.android.view.adapter.interfaces.NotificationsHandler
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel

const val SPAN_COUNT = 3

/**
 * This value and the three below equal the fields of the fixed first filter entry that observe()
 * builds from literals.
 */
const val ZOOTIVITIES_CATEGORY_VALUE = "zootivity"

const val ZOOTIVITIES_CATEGORY_TITLE = "DAILY EVENTS & CHALLENGES"

const val ZOOTIVITIES_CATEGORY_NAME = "ZOOTIVITIES"

const val ZOOTIVITIES_CATEGORY_SUBTITLE = "show your skills & make new friends!"

class ExploreFragment : ZoopixFragment(), OnReselectedDelegate, ChatButtonHandler, NotificationsHandler {

    /**
     * All five view models come from the activity's ViewModel store, so they are shared with other
     * fragments of that activity. If onCreate runs with no activity they stay uninitialized, and
     * any later access throws.
     */
    private lateinit var viewModel: SearchViewModel
    private lateinit var petShowStatusViewModel: PetShowStatusViewModel
    /**
     * The grid adapter and its layout manager are rebuilt on each onViewCreated and are read by
     * the span lookup and the observers.
     */
    private lateinit var viewAdapter: GridPostListAdapter
    private lateinit var viewManager: GridLayoutManager
    private lateinit var filterAdapter: SearchFilterAdapter
    private lateinit var filterViewManager: LinearLayoutManager
    private lateinit var mainViewModel: MainViewModel
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var myPetsViewModel: MyPetsViewModel

    /**
     * These views are set in onViewCreated and returned by the provide methods, so the handler
     * interfaces see null before the view exists.
     */
    private var imgChatButton: View? = null
    private var bubbleView: View? = null
    private var notificationsButtonView: View? = null

    override fun provideMainViewModel() = mainViewModel
    override fun provideProfileViewModel(): ProfileViewModel? = profileViewModel
    override fun provideMyPetsViewModel(): MyPetsViewModel? = myPetsViewModel
    override fun provideChatButtonView(): View? = imgChatButton
    override fun provideNotificationsBubbleView(): View? = bubbleView
    override fun provideNotificationsButtonView(): View? = notificationsButtonView

    companion object {
        fun newInstance(): Fragment = ExploreFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java)
            petShowStatusViewModel = ViewModelProviders.of(it).get(PetShowStatusViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    /**
     * Clears any text left in the search box each time the tab resumes; passing false means the
     * empty query is not submitted.
     */
    override fun onResume() {
        super.onResume()

        requireView().findViewById<SearchView>(R.id.search_view)?.apply {
            setQuery("", false)
        }
    }

    override fun getContentName(): String = "explore"

    /**
     * canScrollVertically(-1) is true only when the list is not at its top, so reselecting the tab
     * scrolls up only from a scrolled position.
     */
    override fun onReselected() {
        if (requireView().findViewById<RecyclerView>(R.id.list_search) != null && requireView().findViewById<RecyclerView>(R.id.list_search).canScrollVertically(-1)) {
            requireView().findViewById<RecyclerView>(R.id.list_search)?.betterSmoothScrollToPosition(0)
        }
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewManager = GridLayoutManager(context, 3)
        // An item of type 0 occupies a row alone, so a type-0 item followed by six other items
        // lays out as three rows.
        viewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 0 takes the full row width
            override fun getSpanSize(position: Int) = if (viewAdapter.getItemViewType(position) == 0) 3 else 1
        }
        // The trailing Unit gives the lambda the type (Int) -> Unit instead of returning the
        // nullable result of let.
        val onPostClick = { position: Int ->
            (activity as? AppCompatActivity)?.let { NavigatorUtils.navigateToExplorePostList(it, position) }
            Unit
        }
        val onRetry = { viewModel.retry() }
        viewAdapter = GridPostListAdapter(null, onRetry, onPostClick)

        requireView().findViewById<RecyclerView>(R.id.list_search).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            // The count check keeps the spacing decoration from being added a second time to the
            // same list.
            if (itemDecorationCount == 0) {
                val margin = resources.getDimensionPixelSize(R.dimen.margin_1)
                addItemDecoration(SpacesItemDecoration(margin, 3))
            }
        }

        filterViewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        requireView().findViewById<SearchView>(R.id.search_view).setOnClickListener {
            NavigatorUtils.navigateToSearchText(activity as AppCompatActivity)
        }
        requireView().findViewById<SearchView>(R.id.search_view).setOnQueryTextFocusChangeListener { _, hasFocus ->
            val searchTextFragment = fragmentManager?.findFragmentByTag("SearchTextFragment")
            // Focus also opens the search-text screen, but only when no fragment tagged
            // SearchTextFragment is already present, so repeated focus changes do not stack a
            // second one.
            if (hasFocus && searchTextFragment == null) {
                NavigatorUtils.navigateToSearchText(activity as AppCompatActivity)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).setOnRefreshListener {
            refresh()
        }

        //Chat button
        imgChatButton = requireView().findViewById(R.id.img_chat_button)
        bubbleView = requireView().findViewById(R.id.notifications_bubble)
        notificationsButtonView = requireView().findViewById(R.id.img_notifications_button)
        bubbleView?.setOnClickListener {
            (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToNotifications(it) }
        }

        // Observers are attached only after the grid adapter exists, because the posts and
        // network-state observers call into viewAdapter.
        observe()
    }

    /**
     * Invalidating the data source makes the posts reload. Categories and zootivities load only
     * while the fragment has a context.
     */
    private fun refresh() {
        viewModel.invalidateDataSource()
        context?.let {
            viewModel.loadCategories(it)
            viewModel.loadZootivities(it)
        }
        mainViewModel.loadIsChatEnabled()
        activity?.let {
            val imgButton: ImageView? = it.findViewById(R.id.img_chat_button)
            // Feature flags are refreshed only while the activity's chat button is GONE. A visible
            // button skips the call, and so does a missing one, because null?.visibility does not
            // equal GONE.
            if (imgButton?.visibility == View.GONE) {
                mainViewModel.refreshFeatureFlags()
            }
        }
        petShowStatusViewModel.loadPetShowStatus()
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed
     * and added again when onViewCreated calls this method.
     */
    private fun observe() {
        viewModel.postsLiveData.observe(viewLifecycleOwner, {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search)?.isRefreshing = false
            // Null or empty emissions leave the grid as it is, but the refresh spinner stops in
            // either case. Submitting null first clears the current list, so the new list is shown
            // in full instead of being diffed against the old one.
            if (it?.size ?: 0 > 0) {
                viewAdapter.submitList(null)
                viewAdapter.submitList(it)
            }
        })

        // The filter adapter is rebuilt on each non-null emission, with a fixed ZOOTIVITIES entry
        // of id 0 placed before the loaded categories. Tapping any entry opens the explore-filter
        // screen for it.
        viewModel.categoriesLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                val items = ArrayList<SearchCategory2>()
                items.add(SearchCategory2(0, "ZOOTIVITIES", "zootivity", "DAILY EVENTS & CHALLENGES", "show your skills & make new friends!"))
                items.addAll(it)
                filterAdapter = SearchFilterAdapter(
                    items,
                    SearchFilterAdapter.IconPosition.left,
                    null,
                    null,
                    { filter: SearchCategory2 ->
                        (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToExploreFilter(it, filter) }
                    }
                )
                requireView().findViewById<RecyclerView>(R.id.list_filters).apply {
                    layoutManager = filterViewManager
                    adapter = filterAdapter
                }
                requireView().findViewById<RecyclerView>(R.id.list_filters)?.visible()
            }
        })

        // When networkStateLiveData is null, no observer is attached. Each state is passed to the
        // grid adapter before the panels are switched.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, {
            viewAdapter.setNetworkState(it)
            when(it) {
                NetworkState.LOADING -> {
                    // isEmpty() != false is true both for a null post list and for an empty one,
                    // so the full-page spinner replaces the list only when there is nothing to
                    // show yet.
                    if (viewModel.postsLiveData.value?.isEmpty() != false) {
                        requireView().findViewById<View>(R.id.network_error)?.visible()
                        requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.gone()
                        requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.visible()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search)?.gone()
                    }
                    // Returning here skips the restore block at the end, so a loading state never
                    // re-shows the list.
                    return@observe
                }
                NetworkState.ERROR -> {
                    if (viewModel.postsLiveData.value?.isEmpty() != false) {

                        // With no posts, an error hides the list, the filters and the toolbar and
                        // shows the error page, whose reload button runs refresh().
                        requireView().findViewById<View>(R.id.network_error)?.visible()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search)?.gone()

                        requireView().findViewById<RecyclerView>(R.id.list_filters)?.gone()

                        requireView().findViewById<Toolbar>(R.id.search_toolbar)?.gone()

                        requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.visible()
                        requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.gone()
                        requireView().findViewById<View>(R.id.network_error)?.findViewById<TextView>(R.id.btn_reload_page)?.setOnClickListener {
                            refresh()
                        }
                    }
                    return@observe
                }
                else -> {}
            }

            // Any other state restores the list and the toolbar and hides the error panel. The
            // filter strip hidden by an error is not re-shown here; the categories observer makes
            // it visible again.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search)?.visible()
            requireView().findViewById<Toolbar>(R.id.search_toolbar)?.visible()
            requireView().findViewById<View>(R.id.network_error)?.gone()
        })
    }

}
