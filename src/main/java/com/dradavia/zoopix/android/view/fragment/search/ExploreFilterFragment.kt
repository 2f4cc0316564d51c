/*
 * Shows one explore category as a paged feed of posts that switches between a three-column grid
 * and a full list, with a banner, subcategory filters, a sort sheet and, for pet show winners, a
 * live countdown. onCreate reads the category arguments, obtains the view models and starts
 * loading. onViewCreated builds the toolbar, the grid adapter and refresh handling, and observe()
 * then feeds every paged list and network state into both the grid and list adapters so either can
 * be shown at once. Tapping a grid item swaps the same RecyclerView to the list at that position,
 * doBack swaps it back, and the fragment-scoped view model's isGridViewSelected remembers which is
 * showing. Pet show status arrives from its view model, or from the cached copy on resume, and
 * goes to handleStatus, which drives the CountDownTimer held in countDownTimer.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.model.SortOrder
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.GlideApp
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.SearchByCategoryPostListAdapter
import com.dradavia.zoopix.android.view.adapter.SearchFilterAdapter
import com.dradavia.zoopix.android.view.adapter.ZTListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.fragment.dialog.LearnMorePetShowDialog
import com.dradavia.zoopix.android.view.fragment.dialog.SORT_ORDER_LICKS_DESCENDING
import com.dradavia.zoopix.android.view.fragment.dialog.SORT_ORDER_NEWEST_TO_OLDEST
import com.dradavia.zoopix.android.view.fragment.dialog.ZTInfoDialog
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchByCategoryViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel
import im.ene.toro.widget.Container
import java.util.Calendar
import java.util.Date

/** The sort sheet's latest and most popular orders: the sort dialog's newest-first and most-licked. */
val SortOrder.Companion.LATEST get() = SORT_ORDER_NEWEST_TO_OLDEST
val SortOrder.Companion.MOST_POPULAR get() = SORT_ORDER_LICKS_DESCENDING

/**
 * Passes itself to the list adapter in onCreate as both the post-options and the share-options
 * listener, so taps on a post's menu come back to onPostOptionsMenuClick here.
 */
class ExploreFilterFragment : ZoopixFragment(), PostOptionsListener, ShareOptionsListener {
    private lateinit var mainViewModel: MainViewModel
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var petShowStatusViewModel: PetShowStatusViewModel

    /**
     * The category being explored, read from the arguments in onCreate. When it is null, nothing
     * is loaded, posts are not observed and list_search gets no adapter.
     */
    internal var category: SearchCategory2? = null
    /**
     * When present, its searchTerm is passed to load and prefixes the content name. A parent whose
     * searchTerm is "zootivity" turns on the host banner in setupBanner.
     */
    internal var parentCategory: SearchCategory2? = null
    /**
     * When true, a back press in grid mode leaves through finish or a pop to the search
     * destination instead of the normal back handling.
     */
    private var fromDeepLink: Boolean = false

    private lateinit var filterViewManager: LinearLayoutManager
    private lateinit var filterAdapter: SearchFilterAdapter

    internal lateinit var gridViewAdapter: GridPostListAdapter
    private lateinit var gridViewManager: GridLayoutManager
    /**
     * First visible grid position, saved when an item is tapped so doBack can return the grid to
     * where the user was.
     */
    private var scrollPosition: Int = 0
    /**
     * Set once setupBanner shows the app bar. doBack checks it to restore the banner and the
     * scrolling behavior that list mode removes.
     */
    private var shouldAppBarBeVisibleOnGridView: Boolean = false

    /**
     * Null when the category name is "ZOOTIVITIES", because onCreate only builds it for other
     * categories; every use goes through a safe call.
     */
    internal var listViewAdapter: SearchByCategoryPostListAdapter? = null
    /**
     * Created in onCreateView and shared by the zootivity list and the list mode of list_search.
     */
    internal lateinit var listViewManager: RecyclerView.LayoutManager

    /**
     * Scoped to this fragment rather than to the activity, so the grid/list mode and the sort
     * order it holds belong to this screen and outlive a recreated view.
     */
    internal lateinit var viewModel: SearchByCategoryViewModel

    /**
     * Attached to list_zootivities in onCreateView only if it is already non-null at that point.
     */
    internal var zootivityListAdapter: ZTListAdapter? = null

    /**
     * The single running countdown. setTimer cancels it before starting another, and onPause
     * cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * 15,000 ms between onTick calls, so the remaining-time text refreshes four times a minute.
     */
    val TIME_LEFT_REFRESH_INTERVAL: Long = 15 * 1000L

    /**
     * The order the user picked in the sort sheet. Once set, it overrides the category's default
     * each time the sheet opens.
     */
    internal var selectedSortOrder: SortOrder? = null

    /**
     * Builds the analytics content name. The elvis binds inside the else branch, so with no parent
     * search term the name is just the category's term. Example: parent "zootivity" and child
     * "dogs" give "explore_zootivity_dogs"; no parent and child "dogs" give "explore_dogs"; with
     * no category at all the template prints "explore_null".
     */
    override fun getContentName(): String {
        val parentCategory = this.parentCategory
        val categoryName =
            if (parentCategory != null && parentCategory.searchTerm != null)
                parentCategory.searchTerm + "_" + category?.searchTerm
            else null
                ?: category?.searchTerm
        return "explore_${categoryName}"
    }

    /**
     * Reads the arguments and starts loading before any view exists, so data may already be
     * waiting when observe() subscribes in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each key is read only if present, so missing arguments leave the defaults of null and
        // false.
        arguments?.let {
            if (it.containsKey(ARG_SEARCH_CATEGORY)) {
                category = it.getParcelable(ARG_SEARCH_CATEGORY)
            }
            if (it.containsKey(ARG_PARENT_SEARCH_CATEGORY)) {
                parentCategory = it.getParcelable(ARG_PARENT_SEARCH_CATEGORY)
            }
            if (it.containsKey(ARG_FROM_DEEPLINK)) {
                fromDeepLink = it.getBoolean(ARG_FROM_DEEPLINK, false)
            }
        }

        // The main, pet show status and search view models come from the activity, so their state
        // is shared with other screens using that activity. All the lateinit view models are set
        // only here, which needs an attached activity at this point.
        activity?.let {
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            petShowStatusViewModel = ViewModelProviders.of(it).get(PetShowStatusViewModel::class.java)
            viewModel = ViewModelProviders.of(this).get(SearchByCategoryViewModel::class.java)
            searchViewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java)

            // Categories named "ZOOTIVITIES" skip post loading and get no list adapter. All others
            // load by search term, adding the parent's term when a parent exists.
            category?.let { childCategory ->
                if (childCategory.name != "ZOOTIVITIES") {
                    parentCategory?.let { parentCategory ->
                        viewModel.load(childCategory.searchTerm, parentCategory.searchTerm)
                    } ?: viewModel.load(childCategory.searchTerm)

                    // Only the "petshow-winners" category needs the pet show status, which
                    // handleStatus turns into the countdown.
                    category?.let { cat ->
                        if(cat.searchTerm == "petshow-winners") {
                            petShowStatusViewModel.loadPetShowStatus()
                        }
                    }

                    // The adapter receives this fragment as both listeners, the content name, a
                    // retry through the view model and the error listener.
                    listViewAdapter =
                        SearchByCategoryPostListAdapter(
                            this,
                            this,
                            getContentName(),
                            { viewModel.retry() },
                            getErrorListener()
                        )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_explore_filter, container, false)

        // Must exist before onViewCreated, which reuses this manager for the list mode of
        // list_search.
        listViewManager = LinearLayoutManager(context)

        // The zootivity list is shown only if an adapter was provided before the view was created.
        zootivityListAdapter?.let{
            view.findViewById<RecyclerView>(R.id.list_zootivities)?.apply {
                this.layoutManager = listViewManager
                this.adapter = it
                visible()
            }
        }

        return view
    }

    /**
     * The order of setup matters here. The grid manager and adapter are created before observe()
     * pushes pages into them, and list_search gets its adapter last, from the view model's saved
     * mode.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.search_toolbar))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        // The toolbar icon is loaded and shown only when the category has one. The title always
        // gets the category name, and the subtitle appears only when one is set.
        context?.let { ctx ->
            category?.icon?.let {
                GlideApp.with(ctx)
                    .load(it)
                    .into(requireView().findViewById(R.id.toolbar_img_title))
                requireView().findViewById<ImageView>(R.id.toolbar_img_title).visible()
            }
        }
        requireView().findViewById<TextView>(R.id.txt_toolbar_title).text = category?.name
        category?.subtitle?.let {
            requireView().findViewById<TextView>(R.id.txt_search_subtitle).apply {
                text = it
                visible()
            }
        }

        // Three columns, matching the span count passed to SpacesItemDecoration below and in
        // doBack.
        gridViewManager = GridLayoutManager(context, 3)

        // View type 0 spans the whole row, every other type takes one cell
        gridViewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // gridViewAdapter is assigned only after this object is created. That works because
            // spans are asked for during layout, after the adapter is attached. Example: items of
            // types 0, 1, 1, 1 give a full first row followed by one row of three cells.
            override fun getSpanSize(position: Int): Int {
                return when (gridViewAdapter.getItemViewType(position)) {
                    0 -> 3
                    else -> 1
                }
            }
        }

        // A tap switches list_search from grid to list in place. It remembers the grid position,
        // swaps the adapter and manager, scrolls to the tapped index, drops the spacing decoration
        // meant for the grid and hides the app bar.
        gridViewAdapter =
            GridPostListAdapter(
                retry = { viewModel.retry() },
                onItemClick = {
                    scrollPosition =
                        (requireView().findViewById<Container>(R.id.list_search).layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()
                            ?: 0

                    viewModel.isGridViewSelected = false
                    requireView().findViewById<Container>(R.id.list_search).apply {
                        this.adapter = listViewAdapter
                        this.layoutManager = listViewManager
                        this.scrollToPosition(it)
                        // Decorations are only added when none exist, so index 0 is the grid
                        // spacing.
                        if (this.itemDecorationCount > 0) {
                            this.removeItemDecorationAt(0)
                        }
                    }
                    requireView().findViewById<AppBarLayout>(R.id.appbar_explore).gone()
                    (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).layoutParams as? CoordinatorLayout.LayoutParams)?.behavior =
                        null
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).requestLayout()
                }
            )

        // Horizontal row for the subcategory filters built in setupFilters.
        filterViewManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Pull-to-refresh always reloads the posts. The zootivity category also reloads the
        // zootivities list, and petshow-winners reloads the pet show status. The spinner is
        // cleared by the postsLiveData observer when the next page list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).setOnRefreshListener {
            viewModel.invalidateDataSource()

            if (category?.searchTerm == "zootivity") {
                context?.let { ctx -> searchViewModel.loadZootivities(ctx) }
            }
            else {
                category?.let { cat ->
                    if (cat.searchTerm == "petshow-winners") {
                        petShowStatusViewModel.loadPetShowStatus()
                    }
                }
            }
        }

        // The info button is shown only when the category carries a modal title, modal text and
        // icon color. Otherwise it is hidden and given an empty listener, so no earlier click
        // action remains.
        val modalTitle = category?.modalTitle
        val modalText = category?.modalText
        if (modalTitle != null && modalText != null && category?.iconColor != null) {
            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).visible()
            category?.iconColor?.let {
                // An empty color string leaves the icon untinted. Other values go to
                // Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB".
                if(it.isNotEmpty())
                    requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).setColorFilter(Color.parseColor(it))
            }

            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).setOnClickListener {
                // Nothing happens while there is no fragment manager. The tap is tracked as a
                // dialog view named after the search term, e.g. "dogs_info".
                fragmentManager?.let {
                    activity?.let {act ->
                        AnalyticsUtils.trackContentView(act, "${category?.searchTerm}_info", "dialog")
                    }
                    DialogUtils.showCategoryInfoDialog(modalTitle, modalText, it, context)
                }
            }
        }
        else {
            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).gone()
            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).setOnClickListener { }
        }

        // Subscribes before the list_search adapter is chosen below. Both adapters receive the
        // same pages, whichever one is attached.
        observe()

        // The banner is only built in grid mode. doBack builds it again on return to the grid if
        // it had been shown.
        if (viewModel.isGridViewSelected) {
            setupBanner()
        }

        // The zootivity category shows the beta label and the app bar and watches the zootivities
        // list. It replaces the info button's tint and click action set above with the zootivity
        // info dialog.
        if (category?.let { it.searchTerm == "zootivity" } == true) {
            requireView().findViewById<TextView>(R.id.txt_beta)?.visible()
            requireView().findViewById<AppBarLayout>(R.id.appbar_explore)?.visible()

            observeZootivities()

            context?.let { ctx ->
                val lightRed = ContextCompat.getColor(ctx, R.color.darkest_gray)
                requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar)
                    ?.drawable?.mutate()?.setTint(lightRed)
            }
            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar).visible()
            requireView().findViewById<ImageButton>(R.id.img_info_category_toolbar)
                .setOnClickListener {
                    ZTInfoDialog().show(fragmentManager, TAG_ZT_INFO_DIALOG)
                }
        }
        else if (category != null) {
            // Any other category puts list_search in the mode stored in the view model, so grid or
            // list comes back the same after the view is recreated.
            requireView().findViewById<Container>(R.id.list_search).apply {
                if (viewModel.isGridViewSelected) {
                    this.layoutManager = gridViewManager
                    this.adapter = gridViewAdapter
                    // Adding the spacing only when none exists keeps repeated view setups and mode
                    // switches from stacking gaps.
                    if (this.itemDecorationCount == 0) {
                        this.addItemDecoration(
                            SpacesItemDecoration(
                                this.resources.getDimensionPixelSize(R.dimen.margin_1),
                                3
                            )
                        )
                    }
                }
                else {
                    this.layoutManager = listViewManager
                    this.adapter = listViewAdapter
                }
            }
        }
    }

    /**
     * Videos in the list may play only while this page is visible to the user.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        listViewAdapter?.setCanPlayVideos(isVisibleToUser)
    }

    /**
     * Fills the header area above the grid with the subcategory filters, the category title header
     * and, when the parent is "zootivity", the host banner with post, sort and share actions. It
     * is called from onViewCreated in grid mode and again from doBack, and setOnClickListener
     * replaces the old listeners rather than adding more.
     */
    private fun setupBanner() {
        category?.let { category ->
            category.subcategories?.let {
                setupFilters(it)
            }
        }
        // A title shows the plain header, hides header_2 and marks the app bar as needed in grid
        // mode.
        category?.let { category ->
            category.title?.let { title ->
                requireView().findViewById<TextView>(R.id.txt_search_title).apply {
                    text = title
                    visible()
                }
                requireView().findViewById<AppBarLayout>(R.id.appbar_explore)?.visible()
                requireView().findViewById<LinearLayout>(R.id.header)?.visible()
                requireView().findViewById<LinearLayout>(R.id.header_2)?.gone()
                shouldAppBarBeVisibleOnGridView = true
            }
        }

        // A zootivity parent swaps the plain header for header_2, filled from the current
        // category's host and zootivity details.
        parentCategory?.let {
            if (it.searchTerm == "zootivity") {
                if (viewModel.isGridViewSelected) {
                    requireView().findViewById<LinearLayout>(R.id.header).gone()
                    requireView().findViewById<LinearLayout>(R.id.header_2).visible()
                    requireView().findViewById<AppBarLayout>(R.id.appbar_explore)?.visible()
                    shouldAppBarBeVisibleOnGridView = true

                    // Inside this lambda the name parentCategory holds this fragment's category,
                    // not the parentCategory field.
                    category?.let { parentCategory ->
                        context?.let {ctx ->
                            ImageUtils.loadAvatarWithThumb(
                                ctx,
                                parentCategory.hostAvatar,
                                requireView().findViewById(R.id.img_avatar)
                            )

                            GlideApp.with(ctx)
                                .load(parentCategory.thumbnail)
                                .into(requireView().findViewById(R.id.img_zt_thumb))

                            requireView().findViewById<TextView>(R.id.txt_host_username).text =
                                parentCategory.hostUsername
                            requireView().findViewById<TextView>(R.id.txt_zt_description).text =
                                parentCategory.description
                            requireView().findViewById<TextView>(R.id.txt_zt_name).text =
                                parentCategory.name

                            // Tapping the host area goes through HostClickListener, which wraps a
                            // BannerHostProfileAction for this category.
                            requireView().findViewById<ConstraintLayout>(R.id.host_container)
                                .setOnClickListener(HostClickListener(BannerHostProfileAction(parentCategory, this)))

                            requireView().findViewById<TextView>(R.id.txt_post_a_photo_or_video)
                                .setOnClickListener {
                                    // Posting requires a signed-in user. Otherwise the user is
                                    // sent to the sign-in screen.
                                    if (UserUtils.getToken(ctx) != null) {
                                        activity?.let { act ->
                                            AnalyticsUtils.trackCustomEvent("posting_from_zootivities")
                                        }
                                        // Hands the tapped view on to BannerNewPostClickListener
                                        // for this category.
                                        BannerNewPostClickListener(parentCategory, this).onClick(it)
                                    } else {
                                        UserUtils.logout(
                                            activity as AppCompatActivity
                                        )
                                    }
                                }

                            // The sort sheet is rebuilt on every tap, so the highlight, the
                            // default choice and the listeners reflect the current state each time
                            // it opens.
                            requireView().findViewById<LinearLayout>(R.id.linear_sort)
                                .setOnClickListener {
                                    category?.let { cat ->
                                        context?.let { ctx ->
                                            val dialog =
                                                BottomSheetDialog(
                                                    ctx
                                                )
                                            val bottomSheetView = layoutInflater.inflate(
                                                R.layout.sort_dialog,
                                                requireView().findViewById(R.id.bottom_sheet_container)
                                            )

                                            bottomSheetView.findViewById<CardView>(R.id.card_sort_subscriptions).gone()

                                            // Colors an option's text with the primary color when
                                            // its order equals the view model's, and leaves the
                                            // others in the layout's color. It runs before the
                                            // default order is chosen below, so on the first
                                            // opening only an order the view model already had is
                                            // highlighted.
                                            val highlightPrimaryColorIfSelected: (sortOrder: SortOrder?, selectedSortOrder: SortOrder?, option: TextView) -> Unit =
                                                { sortOrder, selectedSortOrder, option ->
                                                    if (sortOrder == selectedSortOrder)
                                                        option.setTextColor(
                                                            ContextCompat.getColor(
                                                                ctx,
                                                                R.color.colorPrimary
                                                            )
                                                        )
                                                }

                                            highlightPrimaryColorIfSelected(
                                                SortOrder.MOST_POPULAR,
                                                viewModel.sortOrder,
                                                bottomSheetView.findViewById(R.id.txt_sort_most_popular)
                                            )
                                            highlightPrimaryColorIfSelected(
                                                SortOrder.LATEST,
                                                viewModel.sortOrder,
                                                bottomSheetView.findViewById(R.id.txt_sort_latest)
                                            )
                                            highlightPrimaryColorIfSelected(
                                                SortOrder.SHARE_COUNT,
                                                viewModel.sortOrder,
                                                bottomSheetView.findViewById(R.id.txt_sort_most_shared)
                                            )

                                            // Share count takes precedence over most popular,
                                            // which takes precedence over latest.
                                            var sort: SortOrder? = null
                                            when {
                                                // Example: a category with sortShareCount set and a
                                                // non-empty publicUrl makes the share count card
                                                // visible and defaults to SHARE_COUNT. With neither
                                                // set, the latest card is shown and the default is
                                                // LATEST.
                                                category?.let { it.sortShareCount != null } == true -> {
                                                    bottomSheetView.findViewById<CardView>(R.id.card_sort_share_count)
                                                        .visible()
                                                    sort = SortOrder.SHARE_COUNT
                                                }
                                                // publicUrl counts only when it is non-null and
                                                // non-empty.
                                                category?.let { it.publicUrl != null && it.publicUrl!!.isNotEmpty() } == true -> {
                                                    bottomSheetView.findViewById<CardView>(R.id.card_sort_most_popular)
                                                        .visible()
                                                    sort = SortOrder.MOST_POPULAR
                                                }
                                                else -> {
                                                    bottomSheetView.findViewById<CardView>(R.id.card_sort_latest)
                                                        .visible()
                                                    sort = SortOrder.LATEST
                                                }
                                            }

                                            // A choice made earlier on this screen wins over the
                                            // category default. Otherwise the default becomes both
                                            // the remembered order and the active one.
                                            selectedSortOrder?.let { selectedSortOrder ->
                                                viewModel.sortOrder = selectedSortOrder
                                            } ?: run {
                                                selectedSortOrder = sort
                                                viewModel.sortOrder = sort
                                            }


                                            // Marks the active order's card. SUBSCRIPTIONS or any
                                            // other order gets no marker.
                                            when(viewModel.sortOrder){
                                                SortOrder.LATEST -> bottomSheetView.findViewById<View>(R.id.view_latest).visible()
                                                SortOrder.MOST_POPULAR -> bottomSheetView.findViewById<View>(R.id.view_most_popular).visible()
                                                SortOrder.SHARE_COUNT -> bottomSheetView.findViewById<View>(R.id.view_sort_share_count).visible()
                                                else -> {}
                                            }

                                            // Each option records the choice, sets it on the view
                                            // model and invalidates the data source so paging
                                            // reloads in the new order, then closes the sheet.
                                            bottomSheetView.findViewById<CardView>(R.id.card_sort_share_count)
                                                .setOnClickListener {
                                                    selectedSortOrder = SortOrder.SHARE_COUNT
                                                    viewModel.sortOrder =
                                                        SortOrder.SHARE_COUNT
                                                    viewModel.invalidateDataSource()
                                                    dialog.dismiss()
                                                }
                                            bottomSheetView.findViewById<CardView>(R.id.card_sort_latest)
                                                .setOnClickListener {
                                                    // Only the latest option sends a sort analytics
                                                    // event, built from SORT_BY plus the order's value.
                                                    AnalyticsUtils.trackCustomEvent(
                                                        AnalyticsUtils.SORT_BY + SortOrder.LATEST.value
                                                    )
                                                    selectedSortOrder = SortOrder.LATEST
                                                    viewModel.sortOrder =
                                                        SortOrder.LATEST
                                                    viewModel.invalidateDataSource()
                                                    dialog.dismiss()
                                                }
                                            bottomSheetView.findViewById<CardView>(R.id.card_sort_most_popular)
                                                .setOnClickListener {
                                                    selectedSortOrder =
                                                        SortOrder.MOST_POPULAR
                                                    viewModel.sortOrder =
                                                        SortOrder.MOST_POPULAR
                                                    viewModel.invalidateDataSource()
                                                    dialog.dismiss()
                                                }

                                            // Acts only on ACTION_UP. A signed-out user gets the
                                            // sign-in screen after the sheet is dismissed.
                                            bottomSheetView.findViewById<CardView>(R.id.card_sort_subscriptions)
                                                .setOnTouchListener { _, event ->
                                                    if (event.action == MotionEvent.ACTION_UP)
                                                        if (UserUtils.getToken(ctx) != null) {
                                                            selectedSortOrder =
                                                                SortOrder.SUBSCRIPTIONS
                                                            viewModel.sortOrder =
                                                                SortOrder.SUBSCRIPTIONS
                                                            viewModel.invalidateDataSource()
                                                            dialog.dismiss()
                                                        } else {
                                                            dialog.dismiss()
                                                            UserUtils.logout(
                                                                activity as AppCompatActivity
                                                            )
                                                        }
                                                    // Returns true for every event, consuming the whole
                                                    // gesture, so no click handling runs on this card.
                                                    true
                                                }

                                            // The rounded background goes on design_bottom_sheet,
                                            // which is looked up after setContentView places the
                                            // content inside the dialog's sheet container.
                                            dialog.setContentView(bottomSheetView)
                                            dialog.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(
                                                R.drawable.bg_top_rounded_corners
                                            )
                                            dialog.show()
                                        }
                                    }
                                }

                            // Sharing hands the current category and this fragment to
                            // BannerShareClickListener.
                            requireView().findViewById<ConstraintLayout>(R.id.linear_share)
                                .setOnClickListener {
                                    BannerShareClickListener(parentCategory, this@ExploreFilterFragment).onClick(it)
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ties every LiveData to the view lifecycle, so the observers drop when the view is destroyed
     * and are added again on the next onViewCreated.
     */
    internal fun observe() {
        category?.let {
            if (it.name != "ZOOTIVITIES") {
                viewModel.postsLiveData.observe(
                    viewLifecycleOwner,
                    Observer<PagedList<Post>> { posts ->
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).isRefreshing =
                            false

                        // An empty or null list only stops the refresh spinner and keeps the old
                        // items. Submitting null first clears each adapter, so the new PagedList
                        // replaces the old one outright instead of being diffed against it.
                        if (posts?.size ?: 0 > 0) {
                            gridViewAdapter.submitList(null)
                            listViewAdapter?.submitList(null)
                            listViewAdapter?.submitList(posts)
                            gridViewAdapter.submitList(posts)
                        }
                    })
            }
        }

        // Only petshow-winners listens for status updates, which matches onCreate loading the
        // status only for that term.
        if (category?.searchTerm == "petshow-winners") {
            petShowStatusViewModel.petShowStatusLiveData.observe(
                viewLifecycleOwner,
                Observer { status ->
                    handleStatus(status)
                }
            )
        }

        // networkStateLiveData may be null, in which case no network state reaches the adapters.
        // When it is present, both adapters get each state, so either mode shows the same one.
        viewModel.networkStateLiveData?.observe(
            viewLifecycleOwner,
            Observer { networkState ->
                listViewAdapter?.setNetworkState(networkState)
                gridViewAdapter.setNetworkState(networkState)
            }
        )

        // A pet switch reloads the posts once. Resetting the flag to false keeps the reload from
        // repeating when the observer is added again.
        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                viewModel.invalidateDataSource()
                mainViewModel.switchedPet.postValue(false)
            }
        })
    }

    /**
     * Turns a pet show status into subtitle text, the learn-more link and a countdown, and does
     * nothing while the page is not visible to the user. An open current show counts down to its
     * end; a closed current show counts down to the next start if known; with no current show it
     * counts down to the next start or says the next show is coming soon. A null status only shows
     * the learn-more link.
     */
    private fun handleStatus(status: PetShowStatus?) {
        if (userVisibleHint) {
            requireView().findViewById<TextView>(R.id.txt_search_subtitle)?.visible()
            requireView().findViewById<TextView>(R.id.txt_learn_more)?.apply {
                visible()

                setOnClickListener {
                    // This dialog listener stays in place unless an open show replaces it below.
                    LearnMorePetShowDialog().show(fragmentManager, "learn more dialog")
                }
            }

            var timeRemaining = 0L

            if (status != null) {
                val current = status.current
                if (current != null) {
                    if (current.isOpen) {
                        // Milliseconds until the show ends. Example: an endAt two hours from now
                        // gives 7,200,000. A show already past its end gives a negative value, for
                        // which setTimer starts no countdown.
                        timeRemaining = (current.endAt.time - Calendar.getInstance().time.time)

                        requireView().findViewById<TextView>(R.id.txt_search_subtitle)
                            ?.text = getString(R.string.this_weeks_petshow_is_active)
                        requireView().findViewById<TextView>(R.id.txt_time_remaining)?.visible()
                        // While the show is open, the link text points to the show feed, and its
                        // new listener replaces the learn-more dialog one set above.
                        requireView().findViewById<TextView>(R.id.txt_learn_more)?.text = getString(R.string.take_me_to_the_petshow)

                        requireView().findViewById<TextView>(R.id.txt_learn_more)
                            ?.setOnClickListener {
                                AnalyticsUtils.trackCustomEvent("tap_on_take_me_to_the_petshow_from_ps_winners")
                                if (context is AppCompatActivity)
                                    NavigatorUtils.navigateToPetShowFeed(context as AppCompatActivity?, true)
                            }

                        // The next show's startAt is passed when known, so onFinish can chain a
                        // countdown to it; otherwise it shows "next show coming soon".
                        setTimer(timeRemaining, isShowActive = true, startAt = status.next?.startAt)
                    }
                    else {
                        requireView().findViewById<TextView>(R.id.txt_time_remaining)?.gone()
                        status.next?.startAt?.let {
                            timeRemaining = (it.time - Calendar.getInstance().time.time)
                        }
                        // Without a known next start, timeRemaining stays 0, so setTimer only
                        // cancels the old countdown and starts nothing.
                        setTimer(timeRemaining)
                    }
                }
                else {
                    requireView().findViewById<TextView>(R.id.txt_time_remaining)?.gone()
                    // The early return skips the "coming soon" text below while the countdown to
                    // the next start runs. When that countdown ends, its onFinish sets "coming
                    // soon", because isShowActive is false there.
                    status.next?.startAt?.let {
                        timeRemaining = (it.time - Calendar.getInstance().time.time)
                        setTimer(timeRemaining, startAt = it)
                        return
                    }
                    requireView().findViewById<TextView>(R.id.txt_search_subtitle)?.text = getString(R.string.next_show_coming_soon)
                }
            }
        }
    }

    /**
     * ZootivitiesObserver receives this fragment and is tied to the view lifecycle like the
     * observers in observe().
     */
    private fun observeZootivities() {
        searchViewModel.zootivitiesLiveData.observe(viewLifecycleOwner, ZootivitiesObserver(this))
    }

    /**
     * An empty list leaves the filter row and the no-filters padding as the layout defines them.
     * Tapping a filter opens an explore filter screen for the tapped subcategory, passing the
     * current category along with it.
     */
    internal fun setupFilters(categories: List<SearchCategory2>) {
        if(categories.isNotEmpty()) {
            filterAdapter =
                SearchFilterAdapter(
                    categories,
                    category?.iconPosition,
                    onItemClickListener = {
                        (context as? AppCompatActivity)?.let { act ->
                            NavigatorUtils.navigateToExploreFilter(act, it, category)
                        }
                    })

            requireView().findViewById<RecyclerView>(R.id.list_filters)?.apply {
                this.layoutManager = filterViewManager
                this.adapter = filterAdapter
                visible()
            }

            requireView().findViewById<View>(R.id.view_padding_no_filters)?.gone()
        }
    }

    /**
     * Back first leaves list mode for the grid. Only a back press in grid mode leaves the screen.
     */
    override fun doBack() {
        if (!viewModel.isGridViewSelected) {
            viewModel.isGridViewSelected = true
            requireView().findViewById<Container>(R.id.list_search).apply {
                this.adapter = gridViewAdapter
                this.layoutManager = gridViewManager
                // Returns to the grid position saved when the item was tapped, not to the post
                // that was tapped.
                this.scrollToPosition(scrollPosition)
                if (this.itemDecorationCount == 0) {
                    this.addItemDecoration(
                        SpacesItemDecoration(
                            this@ExploreFilterFragment.resources.getDimensionPixelSize(R.dimen.margin_1),
                            3
                        )
                    )
                }
            }

            // The banner and its scrolling behavior come back only if setupBanner showed the app
            // bar before. ScrollingViewBehavior lays the refresh layout out below the app bar
            // again.
            if (shouldAppBarBeVisibleOnGridView) {
                setupBanner()

                (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).layoutParams as? CoordinatorLayout.LayoutParams)?.behavior =
                    AppBarLayout.ScrollingViewBehavior()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).requestLayout()
            }
        } else {
            // A screen opened from a deep link finishes the activity when the main view model asks
            // for that. Otherwise it pops back to the search destination and keeps that
            // destination on the stack.
            if (fromDeepLink) {
                if (mainViewModel.finishOnBackPressed.value == true) {
                    activity?.finish()
                } else {
                    NavigatorUtils.getCurrentController()?.popBackStack(R.id.search_dest, false)
                }
            }
            else {
                super.doBack()
            }
        }
    }

    /**
     * Pauses list playback and stops the countdown, which onResume rebuilds from the cached
     * status.
     */
    override fun onPause() {
        super.onPause()
        listViewAdapter?.onPause()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()

        // The countdown cancelled in onPause is rebuilt from the status that UserUtils has cached,
        // so the remaining time is worked out again from the current clock rather than picked up
        // where it stopped.
        if (category?.searchTerm == "petshow-winners") {
            context?.let {ctx ->
                UserUtils.getPetShowStatus(ctx)?.let {
                    handleStatus(it)
                }
            }
        }
    }

    /**
     * Replaces any running countdown with one of timeRemaining ms that ticks every
     * TIME_LEFT_REFRESH_INTERVAL; a zero or negative time only cancels. When an active show's
     * countdown ends and the next start is known, it chains a second countdown to that start with
     * isShowActive false, so the second one's end shows "next show coming soon".
     */
    private fun setTimer(
        timeRemaining: Long,
        isShowActive: Boolean = false,
        startAt: Date? = null
    ){
        countDownTimer?.cancel()
        if (timeRemaining > 0) {
            countDownTimer = object: CountDownTimer(timeRemaining, TIME_LEFT_REFRESH_INTERVAL) {
                override fun onFinish() {
                    requireView().findViewById<TextView>(R.id.txt_time_remaining)?.gone()
                    if (isShowActive && startAt != null) {
                        // Measured when the first countdown finishes, so the wait for the next
                        // show is counted from then. Example: a show ending now with the next one
                        // in three days gives 259,200,000 ms.
                        val timeRemaining = (startAt.time - Calendar.getInstance().time.time)
                        // The chain continues only for petshow-winners and only while the page is
                        // visible. Otherwise the subtitle is left as it was.
                        category?.let { category ->
                            if (category.searchTerm == "petshow-winners") {
                                if (userVisibleHint) {
                                    setTimer(timeRemaining, startAt = startAt)
                                    requireView().findViewById<TextView>(R.id.txt_search_subtitle)
                                        ?.text = getString(R.string.next_show_coming_in)
                                }
                            }
                        }
                    }
                    else requireView().findViewById<TextView>(R.id.txt_search_subtitle)?.text = getString(R.string.next_show_coming_soon)
                }

                // Shows the time left in the compact form, e.g. "1 hour, 2 minutes".
                override fun onTick(millisUntilFinished: Long) { requireView().findViewById<TextView>(R.id.txt_time_remaining)?.text = DateTimeUtils.formatTimeLeft(requireContext(), millisUntilFinished, true) }
            }.start()
        }
    }

    /* POST OPTION LISTENER */
    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val menu = PopupMenu(activity as AppCompatActivity, view)
        val inflater = menu.menuInflater
        // The own-post menu is used only when a current pet exists and its owner posted this post.
        // Otherwise, including when there is no current pet, the general menu is shown.
        val ownerId = UserUtils.getCurrentPet(activity as AppCompatActivity)?.ownerId
        if (ownerId != null && post.posterPetOwnerId == ownerId) {
            inflater.inflate(R.menu.own_post_options, menu.menu)
        }
        else {
            inflater.inflate(R.menu.post_options, menu.menu)
        }
        // PostOptionsMenuListener receives this fragment and the post.
        menu.setOnMenuItemClickListener(PostOptionsMenuListener(this, post))

        menu.show()
    }

    /**
     * Asks for confirmation first, and DeletePostRunner runs only from the positive button.
     * Tracking happens before the dialog, so a cancelled delete is still counted. Returns true
     * whether or not the user confirms.
     */
    internal fun deletePost(post: Post): Boolean {
        val act = activity as AppCompatActivity
        AnalyticsUtils.trackCustomEventToDeletePost("search_by_category")
        CustomDialogFragment.Builder(act)
            .setTitle(R.string.title_delete_post_from_feed)
            .setPositiveButton(R.string.delete) { DeletePostRunner(act, this, post)() }
            .setNegativeButton(R.string.cancel)
            .create()
            .show(fragmentManager, "dialog delete post")
        return true
    }

    /**
     * Opens the edit screen for the post and always returns true.
     */
    internal fun editPost(post: Post): Boolean {
        NavigatorUtils.navigateToEditPost(context as AppCompatActivity, post)
        return true
    }

    /**
     * The argument keys read in onCreate, and the tag under which the zootivity info dialog is
     * shown.
     */
    companion object {
        const val ARG_SEARCH_CATEGORY = "search_category"
        const val ARG_PARENT_SEARCH_CATEGORY = "parent_search_category"
        const val ARG_FROM_DEEPLINK = "fromDeepLink"

        const val TAG_ZT_INFO_DIALOG = "ZT info dialog"
    }
}
