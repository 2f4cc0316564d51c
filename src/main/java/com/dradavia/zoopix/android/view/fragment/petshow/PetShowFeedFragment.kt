/*
 * Shows the current pet show. A header holds the countdown, leaders, pet-type filters and a post
 * button, above a feed of entries that switches between a list and a three-column grid. onCreate
 * gets activity-scoped view models, builds both adapters and starts loading standings and show
 * status. onViewCreated wires the views and calls observe(), whose LiveData observers feed posts,
 * network state, standings and categories into the adapters and header. A show status handled
 * while visible either starts the countdown and applies the show's theme, or, when no show is
 * open, offers a dialog leading to best-in-show.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.MyNestedScrollView
import com.dradavia.zoopix.android.view.NestedScrollLinearLayout
import com.dradavia.zoopix.android.view.NestedScrollToroContainer
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.PetShowPostListAdapter
import com.dradavia.zoopix.android.view.adapter.SearchFilterAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.fragment.dialog.EmailNotVerifiedDialog
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowFeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel

import java.util.Calendar

import org.jetbrains.anko.textColor

/**
 * The search term that identifies the root category whose subcategories become the filters.
 */
const val CATEGORY_PET_TYPE_VALUE = "pet-type"
/**
 * The display name of the synthetic first filter. observePosts compares selectedCategory's name
 * with this same text.
 */
const val CATEGORY_NAME_ALL_PETS = "All pets"
const val CATEGORY_VALUE_ALL_PETS = "all_pets"

class PetShowFeedFragment : ZoopixFragment(), PostOptionsListener, OnReselectedDelegate {

    override fun getContentName() = "petshow"

    /**
     * Read from ARG_UP_NAVIGATION_ENABLED in onCreate and applied to the action bar in
     * onViewCreated.
     */
    private var displayHomeAsUpEnabled: Boolean = false
    /**
     * Lives on the fragment rather than the view, so a recreated view goes back to the grid if the
     * grid was last chosen.
     */
    private var gridViewSelected: Boolean = false

    private lateinit var listViewManager: RecyclerView.LayoutManager
    /**
     * Horizontal manager for the filter strip. It is created in onViewCreated and used by
     * PetShowCategoriesObserver.
     */
    internal lateinit var filterViewManager: LinearLayoutManager
    private lateinit var gridViewManager: GridLayoutManager

    /**
     * Non-null once setTimer has run. onResume uses that to decide whether to rebuild the
     * countdown.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The countdown refreshes its text every 15,000 ms, which is every 15 seconds.
     */
    val TIME_LEFT_REFRESH_INTERVAL: Long = 15000

    /**
     * Both view models are scoped to the activity, so their state is shared with other screens of
     * the same activity and survives this fragment's view.
     */
    internal lateinit var viewModel: PetShowFeedViewModel
    internal lateinit var petShowStatusViewModel: PetShowStatusViewModel
    internal var listViewAdapter: PetShowPostListAdapter? = null
    internal lateinit var gridViewAdapter: GridPostListAdapter
    private lateinit var mainViewModel: MainViewModel
    /**
     * Set by PetShowCategoriesObserver, and null until categories with a pet-type root have
     * arrived.
     */
    var filterAdapter: SearchFilterAdapter? = null
    private var searchViewModel: SearchViewModel? = null

    companion object {

        const val TAG = "PetShowFeedFragment"
        const val ARG_UP_NAVIGATION_ENABLED = "ARG_UP_NAVIGATION_ENABLED"
        const val TAG_LEADERS_DIALOG = "leaders dialog"
        const val TAG_PETSHOW_FINISHED_DIALOG = "petshow finished"
        const val TAG_VERIFY_EMAIL_DIALOG = "verify email"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Up navigation stays off unless the argument says otherwise.
        if (arguments != null) {
            displayHomeAsUpEnabled = arguments!!.getBoolean(
                ARG_UP_NAVIGATION_ENABLED, false
            )
        }

        // If the fragment has no activity yet, these lateinit view models stay unset, and the
        // adapter callbacks and the load calls below would then fail.
        activity?.let {
            viewModel = ViewModelProviders.of(it)[PetShowFeedViewModel::class.java]

            petShowStatusViewModel = ViewModelProviders.of(it)[PetShowStatusViewModel::class.java]
            mainViewModel = ViewModelProviders.of(it)[MainViewModel::class.java]
            searchViewModel = ViewModelProviders.of(it)[SearchViewModel::class.java]
            // Categories are requested only when a loaded list is empty. A null value triggers no
            // load here.
            searchViewModel?.categoriesLiveData?.value?.let { categories ->
                if (categories.isEmpty()) {
                    searchViewModel?.loadCategories(it)
                }
            }
        }

        // The list adapter receives this fragment twice, followed by callbacks for retry, e-mail
        // verification and validation errors, the content name and the error listener.
        listViewAdapter = PetShowPostListAdapter(
            this,
            this,
            true,
            { viewModel.retry() },
            {
                // ask the user to verify their e-mail address
                val dialog = EmailNotVerifiedDialog()
                // Without a fragment manager the dialog is skipped. The "from" argument marks it
                // as opened from the pet show.
                val manager = fragmentManager
                if (manager != null) {
                    val bundle = Bundle()
                    bundle.putString("from", "PetShow")
                    dialog.arguments = bundle
                    dialog.show(manager, TAG_VERIFY_EMAIL_DIALOG)
                }
            },
            { message ->
                if (context != null) {
                    showErrorDialog(getString(R.string.validation_error), message)
                }
            },
            contentName,
            errorListener
        )
        // Grid mode only needs its detail type and a retry callback.
        gridViewAdapter = GridPostListAdapter(
            GridPostListAdapter.PostDetailType.PetShow,
            {
                viewModel.retry()
            })

        // These loads start before the view exists. Their LiveData results are picked up once
        // observe() runs in onViewCreated.
        viewModel.loadCurrentStandings()
        petShowStatusViewModel.loadPetShowStatus()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_petshow_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before filterViewManager is assigned below. They receive values
        // only once the view lifecycle is started, so the manager is ready by then.
        observe()

        (activity as? AppCompatActivity)?.let {

            // Everything in this block runs only when the host is an AppCompatActivity. Otherwise
            // the layout managers stay unset and the buttons get no listeners.
            filterViewManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)

            // The toolbar becomes the action bar with an empty title. The info button is wired
            // only if the action bar then exists.
            it.setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
            requireView().findViewById<Toolbar>(R.id.toolbar_back).title = ""
            val supportActionBar = it.supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled)
                requireView().findViewById<ImageButton>(R.id.button_petshow_info).setOnClickListener(PetShowInfoClickListener(it, this))
            }

            listViewManager = LinearLayoutManager(it)
            gridViewManager = GridLayoutManager(it, 3)

            // In grid mode, items of view type 0 span all three columns and every other item takes
            // one cell.
            gridViewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (gridViewAdapter.getItemViewType(position) == 0) 3 else 1
                }

            }

            requireView().findViewById<TextView>(R.id.txt_past_results).setOnClickListener(BestInShowClickListener(it))

            requireView().findViewById<ImageView>(R.id.btn_post_icon).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_camera))
            // With no current pet, the post button gets no listener at all.
            UserUtils.getCurrentPet(it)?.let { pet ->
                if (pet.isBusiness) {
                    val color = ContextCompat.getColor(context as AppCompatActivity, R.color.gray)
                    // mutate() gives this image its own drawable state before the grey tint, so
                    // the tint is not shared with other users of the drawable.
                    requireView().findViewById<ImageView>(R.id.btn_post_icon).drawable.mutate().setTint(color)
                    requireView().findViewById<LinearLayout>(R.id.btn_post)
                        .findViewById<TextView>(R.id.txt_post).setTextColor(color)
                    requireView().findViewById<LinearLayout>(R.id.btn_post).setOnClickListener(BusinessNotAllowedClickListener(it, this))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.btn_post).setOnClickListener(NewPostClickListener(it, this))
                }
            }

            // Restores the mode last chosen. The grid gets one spacing decoration, and list mode
            // removes it, so the list never holds more than one decoration.
            if (gridViewSelected) {
                requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts).let{
                    it.adapter = gridViewAdapter
                    it.layoutManager = gridViewManager
                    if (it.itemDecorationCount == 0)
                        it.addItemDecoration(
                            SpacesItemDecoration(
                                it.resources.getDimensionPixelSize(
                                    R.dimen.margin_1
                                ), 3
                            )
                        )
                }
                val color = ContextCompat.getColor(context as AppCompatActivity, android.R.color.black)
                requireView().findViewById<ImageButton>(R.id.btn_grid_view).let { imageButton ->
                    imageButton.drawable.let { it ->
                        it?.setTint(
                            color
                        )
                    }
                }
                requireView().findViewById<ImageButton>(R.id.btn_list_view).let { imageButton ->
                    imageButton.drawable.let { it ->
                        it?.setTint(
                            ContextCompat.getColor(context as AppCompatActivity, R.color.gray)
                        )
                    }
                }
            } else {
                requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts).let{
                    it.layoutManager = listViewManager
                    it.adapter = listViewAdapter
                    if (it.itemDecorationCount > 0)
                        it.removeItemDecorationAt(0)
                }
            }

            // Links the outer scroll view to the header, and the header to the posts list, so they
            // scroll together.
            requireView().findViewById<MyNestedScrollView>(R.id.nested_scroll_view)
                .setHeaderView(requireView().findViewById<NestedScrollLinearLayout>(R.id.petshow_feed_header))
            requireView().findViewById<NestedScrollLinearLayout>(R.id.petshow_feed_header)
                .setContainer(requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts))

            // The same steps as the list branch of the restore above, plus tinting the list button
            // black and the grid button grey.
            requireView().findViewById<ImageButton>(R.id.btn_list_view).setOnClickListener {
                gridViewSelected = false
                requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.let {
                        it.layoutManager = listViewManager
                    it.adapter = listViewAdapter
                    if (it.itemDecorationCount > 0)
                        it.removeItemDecorationAt(0)
                    requireView().findViewById<ImageButton>(R.id.btn_grid_view).let {
                        it.drawable.setTint(
                            ContextCompat.getColor(context as AppCompatActivity, R.color.gray)
                        )
                    }
                    requireView().findViewById<ImageButton>(R.id.btn_list_view).let {
                        it.drawable.setTint(
                            ContextCompat.getColor(context as AppCompatActivity, android.R.color.black)
                        )
                    }
                }

            }
            // The same steps as the grid branch of the restore above, plus tinting the grid button
            // black and the list button grey.
            requireView().findViewById<ImageButton>(R.id.btn_grid_view).setOnClickListener {
                gridViewSelected = true
                requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.let {
                        it.layoutManager = gridViewManager
                    it.adapter = gridViewAdapter
                    if (it.itemDecorationCount == 0)
                        it.addItemDecoration(
                            SpacesItemDecoration(
                                resources.getDimensionPixelSize(
                                    R.dimen.margin_1
                                ), 3
                            )
                        )
                    requireView().findViewById<ImageButton>(R.id.btn_grid_view).let {
                        it.drawable.setTint(
                            ContextCompat.getColor(context as AppCompatActivity, android.R.color.black)
                        )
                    }
                    requireView().findViewById<ImageButton>(R.id.btn_list_view).let {
                        it.drawable.setTint(
                            ContextCompat.getColor(context as AppCompatActivity, R.color.gray)
                        )
                    }
                }

            }
        }

        // On a recreated view, an existing filter adapter is told the stored selection again.
        filterAdapter?.setSelectedCategory(viewModel.selectedCategory)
        // A pull to refresh sets nothing off itself. The spinner is cleared in observePosts when a
        // non-null post list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            .setOnRefreshListener {
                refresh()
            }
    }

    /**
     * Also called after a post is deleted or a user is blocked elsewhere. It drops the paged feed
     * and reloads both the standings and the show status.
     */
    fun refresh() {
        viewModel.invalidateDataSource()
        viewModel.loadCurrentStandings()
        petShowStatusViewModel.loadPetShowStatus()
    }

    override fun onResume() {
        super.onResume()
        // A countdown cancelled in onPause is rebuilt from the cached status.
        if (countDownTimer != null && userVisibleHint) {
            setTimer()
        }
    }

    override fun onPause() {
        // Cancelled on pause so ticks stop while hidden. The timer is rebuilt on resume, or the
        // next time an open show's status is handled.
        countDownTimer?.cancel()
        listViewAdapter?.onPause()
        super.onPause()
    }

    /**
     * Builds a fresh countdown to the end time of the cached current show. Nothing happens if
     * there is no context, no cached status, no current show or no end time.
     */
    private fun setTimer() {
        context?.let {
            UserUtils.getPetShowStatus(it)?.let {
                it.current?.endAt?.let {
                    val timestamp: Long = it.time
                    // The end timestamp minus the current time, both in milliseconds.
                    val timeMilis: Long = timestamp - Calendar.getInstance().time.time
                    countDownTimer?.cancel()
                    // Any running timer is cancelled first, so only one is ever ticking.
                    countDownTimer = object : CountDownTimer(timeMilis, TIME_LEFT_REFRESH_INTERVAL) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Whole seconds go to formatElapsedTime. For example, 3,725,000 ms
                            // becomes 3725 s and is shown as "1:02:05".
                            view?.findViewById<TextView>(R.id.txt_time_left)?.text =
                                DateUtils.formatElapsedTime(millisUntilFinished / 1000)
                        }

                        // Reaching the end time reloads the status. The observer then passes the
                        // new status to handlePetShowStatus, which can show the finished dialog.
                        override fun onFinish() {
                            petShowStatusViewModel.loadPetShowStatus()
                        }
                    }.start()
                }
            }
        }
    }

    /**
     * Called when paging in MainActivity shows or hides this fragment. Videos play only while
     * visible, and the cached status is re-checked because handlePetShowStatus does nothing while
     * hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        listViewAdapter?.setCanPlayVideos(isVisibleToUser)
        // Before the fragment is attached there is no context, so the status check is skipped.
        context?.let {
            UserUtils.getPetShowStatus(it)?.let {
                handlePetShowStatus(it)
            }
        }
    }

    /**
     * Tapping the active tab again scrolls the posts list and the outer scroll view back to the
     * top.
     */
    override fun onReselected() {
        requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.let {
            it.betterSmoothScrollToPosition(0)
        }
        requireView().findViewById<MyNestedScrollView>(R.id.nested_scroll_view)?.let {
            it.smoothScrollTo(0,0)
        }

    }

    /**
     * Runs for every status from the observer and from setUserVisibleHint, but only while the
     * fragment is visible to the user.
     */
    private fun handlePetShowStatus(petShowStatus: PetShowStatus) {
        if (userVisibleHint) {
            // A missing current show counts as finished, just like a closed one.
            if (petShowStatus.current == null || petShowStatus.current?.isOpen == false) {
                // petshow finished

                context?.let {
                    CustomDialogFragment.Builder(it)
                        .setTitle(R.string.petshow)
                        .setMessage(R.string.petshow_finished)
                        .setPositiveButton(R.string.ok) {
                            (activity as? MainActivity)?.let {
                                NavigatorUtils.getCurrentController()?.popBackStack()
                                // The badge is wanted only when the pet show is no longer the
                                // current controller after the pop. Otherwise the status is saved
                                // as last accessed, and navigation passes false.
                                val showBadge = !it.isPetShowTheCurrentController()
                                if (!showBadge)
                                    UserUtils.saveLastAccessPetShowStatus(
                                        it,
                                        UserUtils.getPetShowStatus(it)
                                    )
                                NavigatorUtils.navigateToBestInShow(
                                    it,
                                    showBadge
                                )
                            }
                        }
                        .create()
                        .show(fragmentManager, TAG_PETSHOW_FINISHED_DIALOG)
                }
            } else {
                // count down to the end of the current petshow
                setTimer()
                petShowStatus.current?.let { current ->
                    PetShowThemeUtil.applyNewTheme(current.newTheme, this)
                }
            }
        }
    }

    /**
     * Must be called once the view exists, because every observer is tied to viewLifecycleOwner
     * and is removed when the view is destroyed.
     */
    fun observe() {
        observePosts()
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer { networkState ->
            listViewAdapter?.setNetworkState(networkState)
            gridViewAdapter.setNetworkState(networkState)
        })

        petShowStatusViewModel.petShowStatusLiveData.observe(
            viewLifecycleOwner,
            Observer { it?.let { petShowStatus -> handlePetShowStatus(petShowStatus) } })

        viewModel.currentStandingsLiveData.observe(viewLifecycleOwner, Observer { standings ->
            listViewAdapter?.setCurrentStandings(standings)
        })
        // The header's podium and leaders button (with the leaders dialog) show the same standings.
        viewModel.currentStandingsLiveData.observe(viewLifecycleOwner, PetShowLeadersObserver<Any>(this))

        // After a pet switch the feed is invalidated once. The flag is then put back to false so
        // this does not repeat.
        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                viewModel.invalidateDataSource()
                mainViewModel.switchedPet.postValue(false)
            }
        })

        // Categories go both to an existing adapter and to PetShowCategoriesObserver, which
        // rebuilds the strip and replaces filterAdapter.
        searchViewModel?.categoriesLiveData?.observe(viewLifecycleOwner, Observer { categories ->
            filterAdapter?.setCategories(categories)
        })
        searchViewModel?.categoriesLiveData?.observe(viewLifecycleOwner, PetShowCategoriesObserver(this))

    }

    /**
     * Also called by the filter callback after the view model loads posts for a new pet type.
     */
    fun observePosts() {
        viewModel.postsLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            // A null list leaves the screen as it is, including the refresh spinner.
            if (it != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing =
                    false
                // Both adapters are emptied before they get the new list.
                listViewAdapter?.submitList(null)
                gridViewAdapter.submitList(null)
                // An empty list hides the type selector and the feed. With no filter or the
                // all-pets filter, the general empty message is shown; for any other filter, the
                // category-empty view is shown instead.
                if (it.size > 0) {
                    requireView().findViewById<TextView>(R.id.txt_time_left)?.let { it.visible() }
                    requireView().findViewById<LinearLayout>(R.id.linear_timer)?.let { it.visible() }
                    requireView().findViewById<LinearLayout>(R.id.view_type_selector)?.let { it.visible() }
                    requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.let { it.visible() }
                    requireView().findViewById<TextView>(R.id.petshow_feed_empty_list)?.let { it.gone() }
                    requireView().findViewById<LinearLayout>(R.id.petshow_feed_empty_category)?.let {
                        it.gone()
                    }
                    listViewAdapter?.submitList(it)
                    gridViewAdapter.submitList(it)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.view_type_selector)?.let { it.gone() }
                    requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.let { it.gone() }
                    if (viewModel.selectedCategory == null || viewModel.selectedCategory?.name == "All pets") {
                        requireView().findViewById<TextView>(R.id.petshow_feed_empty_list)?.let { it.visible() }
                        requireView().findViewById<LinearLayout>(R.id.petshow_feed_empty_category)?.let {
                            it.gone()
                        }
                    } else {
                        // Without a context the observer stops here. The selector and list are
                        // already hidden, but the empty views keep their previous state.
                        val context = this.context ?: return@Observer
                        // The no-entries text takes the show theme's logo colour when the cached
                        // status has one, and light blue otherwise.
                        val color =
                            petShowStatusViewModel.petShowStatusLiveData.value?.current?.newTheme?.textColors?.colorPetShowLogo?.let { Color.parseColor(it) }
                            ?: ContextCompat.getColor(
                                context,
                                R.color.lightBlue
                            )
                        requireView().findViewById<TextView>(R.id.txt_no_entries)?.let {
                            it.textColor = color
                        }
                        requireView().findViewById<LinearLayout>(R.id.petshow_feed_empty_category)?.let {
                            it.visible()
                        }
                        requireView().findViewById<TextView>(R.id.petshow_feed_empty_list)?.let {
                            it.gone()
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds the popup for a post's options button. The menu for own posts is used when the post's
     * owner id matches the current pet's owner id.
     */
    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val popupMenu = PopupMenu(activity as AppCompatActivity, view)
        val inflater = popupMenu.menuInflater
        (activity as AppCompatActivity).let {
            // With no current pet or owner id, no menu is inflated and the popup opens empty.
            UserUtils.getCurrentPet(it)?.ownerId?.let { petOwnerId ->
                if (post.posterPetOwnerId == petOwnerId) {
                    inflater.inflate(
                        R.menu.own_petshow_post_options,
                        popupMenu.menu
                    )
                } else {
                    inflater.inflate(
                        R.menu.post_options,
                        popupMenu.menu
                    )
                }
            }
        }
        // Only the delete item is handled here. Every other item returns false.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.petshow_post_option_delete -> deletePost(post)
                else -> false
            }
        }
        popupMenu.show()
    }

    /**
     * Asks for confirmation. DeletePostAction runs only when the user presses delete.
     */
    fun deletePost(post: Post): Boolean {
        (activity as AppCompatActivity).let {
            // The analytics event is recorded as soon as the dialog opens, whether or not the post
            // ends up deleted.
            AnalyticsUtils.trackCustomEventToDeletePost("petshow")
            CustomDialogFragment.Builder(it)
                .setTitle(R.string.title_delete_post_from_petshow)
                .setPositiveButton(R.string.delete, DeletePostAction(it, this, post))
                .setNegativeButton(R.string.cancel)
                .create()
                .show(fragmentManager, "dialog delete post")
        }
        // Returning true tells the popup menu that the click was handled.
        return true
    }
}
