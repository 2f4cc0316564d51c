/*
 * Shows the followed-posts feed as a paged list inside a nested scroll layout, together with a
 * horizontal widget of pets to follow and a collapsible app bar header. onCreate gets the
 * activity-scoped view models, reads deep-link hashes from the arguments and builds the post
 * adapter once. onViewCreated wires up the lists, swipe refresh and scroll/touch handling, and
 * opens deep links on the first view only. It then calls observe, whose LiveData observers switch
 * between the list, the empty-feed view and the network-error view, and rebind the pets widget.
 * The scroll and touch listeners share two flags so the app bar expands only after the finger
 * lifts at the top, while the fragment itself serves the handler interfaces used by its adapters
 * and host.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.MyNestedScrollView
import com.dradavia.zoopix.android.view.NestedScrollLinearLayout
import com.dradavia.zoopix.android.view.NestedScrollToroContainer
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.PetToFollowListAdapter
import com.dradavia.zoopix.android.view.adapter.PostListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.adapter.interfaces.ChatButtonHandler
import com.dradavia.zoopix.android.view.adapter.interfaces.NotificationsHandler
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.FeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.FindFriendsViewModel
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel
import org.jetbrains.anko.doAsync
import timber.log.Timber

/**
 * The fragment passes itself as the first two arguments of PostListAdapter in onCreate, so the
 * adapter's option callbacks land in the overrides below.
 */
class FeedFollowingFragment : ZoopixFragment(),
    PostOptionsListener,
    ShareOptionsListener,
    OnReselectedDelegate,
    ChatButtonHandler,
    NotificationsHandler {
    /**
     * Instance-level and never written to a Bundle, so deep links open on the first onViewCreated
     * of this instance and are skipped when the view is recreated later.
     */
    private var deepLinkVisited: Boolean = false

    private lateinit var profileViewModel: ProfileViewModel

    override fun provideMainViewModel(): MainViewModel? {
        return this.mainViewModel
    }

    /**
     * profileViewModel is lateinit, so calling this before onCreate has assigned it, or when
     * onCreate found no activity, throws UninitializedPropertyAccessException.
     */
    override fun provideProfileViewModel(): ProfileViewModel? {
        return this.profileViewModel
    }

    override fun provideMyPetsViewModel(): MyPetsViewModel? {
        return this.myPetsViewModel
    }

    /**
     * Stays null until onViewCreated has looked up the chat button, and still points at the old
     * view after that view is destroyed.
     */
    override fun provideChatButtonView(): View? {
        return this.imgChatButton
    }

    override fun provideNotificationsBubbleView(): View? {
        return this.bubbleView
    }

    private var bubbleView: View? = null

    override fun provideNotificationsButtonView(): View? {
        return this.notificationsButtonView
    }

    private var notificationsButtonView: View? = null

    companion object {
        const val TAG: String = "FeedFollowingFragment"
        @JvmField val ARG_PROFILE_HASH: String = "profileHash"
        @JvmField val ARG_POST_DETAIL_HASH: String = "postDetailHash"
        @JvmField val ARG_PETSHOW_POST_DETAIL_HASH: String = "petShowPostDetailHash"

        @JvmField val ARG_ZOOTIVITY_HASH: String = "zootivityHash"

        /**
         * Sets no arguments, so a fragment made here has no deep-link hashes unless the caller
         * attaches a Bundle using the ARG_ keys.
         */
        fun newInstance(): Fragment {
            val fragment = FeedFollowingFragment()
            return fragment
        }
    }

    /**
     * Read from the arguments in onCreate. Each non-null hash triggers its own navigation in
     * onViewCreated, in declaration order.
     */
    private var profileDeepLinkHash: String? = null
    private var postDetailDeepLinkHash: String? = null
    private var petshowPostDetailDeepLinkHash: String? = null

    private var zootivityDeepLinkHash: String? = null

    private lateinit var feedViewManager: RecyclerView.LayoutManager

    private lateinit var ptfViewManager: RecyclerView.LayoutManager
    private lateinit var ptfViewAdapter: PetToFollowListAdapter

    internal lateinit var feedViewModel: FeedViewModel

    internal lateinit var ptfViewModel: FindFriendsViewModel

    private lateinit var myPetsViewModel: MyPetsViewModel

    private lateinit var petShowStatusViewModel: PetShowStatusViewModel

    internal lateinit var userProfileViewModel: UserProfileViewModel

    internal lateinit var mainViewModel: MainViewModel

    private var imgChatButton: View? = null

    internal var feedViewAdapter: PostListAdapter? = null

    internal var bannerClosed : Boolean = false

    /**
     * Hides both toolbars and removes the CoordinatorLayout behavior from the swipe container so
     * it stops laying out against the app bar. requestLayout applies the change. Because
     * requireView is used, invoking this while no view exists throws IllegalStateException.
     */
    internal val onWidgetClosedListener: () -> Unit = {
        requireView().findViewById<Toolbar?>(R.id.feed_toolbar)?.gone()
        requireView().findViewById<CollapsingToolbarLayout?>(R.id.toolbar)?.gone()
        val swipeContainer = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        (swipeContainer.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
        swipeContainer.requestLayout()
    }

    /**
     * Holds the last non-empty pet page from ptfViewModel. It lives on the fragment rather than
     * the view, so onViewCreated can rebind the widget straight away after the view is recreated.
     */
    private var petList: PagedList<Pet>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view models are scoped to the activity and shared with its other fragments. If
        // activity is null here, the lateinit fields stay unassigned and any later access throws.
        activity?.let {
            feedViewModel = ViewModelProviders.of(it).get(FeedViewModel::class.java)
            petShowStatusViewModel = ViewModelProviders.of(it).get(PetShowStatusViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            userProfileViewModel = ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)

            // Loading starts here, before any view exists, so the results can already be held in
            // LiveData when observe subscribes in onViewCreated.
            petShowStatusViewModel.loadPetShowStatus()
            mainViewModel.loadIsChatEnabled()

            ptfViewModel = ViewModelProviders.of(it).get(FindFriendsViewModel::class.java)
        }

        arguments?.let {
            profileDeepLinkHash = it.getString(ARG_PROFILE_HASH)
            postDetailDeepLinkHash = it.getString(ARG_POST_DETAIL_HASH)
            petshowPostDetailDeepLinkHash = it.getString(ARG_PETSHOW_POST_DETAIL_HASH)
            zootivityDeepLinkHash = it.getString(ARG_ZOOTIVITY_HASH)
        }

        // Built once per fragment rather than per view, so the adapter and its items outlive view
        // recreation. Its retry callback goes straight to feedViewModel.retry.
        feedViewAdapter = PostListAdapter(
                this,
                this,
                { feedViewModel.retry() },
                getContentName(),
                errorListener = errorListener
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_following, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A LayoutManager cannot be attached to two RecyclerViews, so each new view gets a fresh
        // one while the adapter is reused.
        feedViewManager = LinearLayoutManager(context)

        view.findViewById<NestedScrollToroContainer>(R.id.list_posts).apply {
            layoutManager = feedViewManager
            adapter = feedViewAdapter
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).apply {
            setOnRefreshListener {
                refresh()
            }
        }

        // petList is only non-null here when the view is recreated after pets have loaded. In that
        // case, if the feed has no posts yet (a missing value counts as size 0), the empty-feed
        // view is shown instead of the list. The widget is then rebound.
        petList?.let {
            if ((feedViewModel.postsLiveData.value?.size ?: 0) == 0
            ) {
                val linearLayoutEmptyFeed: View? = view.findViewById(R.id.empty_feed)
                linearLayoutEmptyFeed?.visible()
                val listContainer: View? = view.findViewById(R.id.list_posts)
                listContainer?.gone()
            }

            bindPetsToFollowWidget()
        }

        view.findViewById<Button?>(R.id.btn_find_animals)?.setOnClickListener {
            val activity = this.activity
            if (activity is MainActivity) {
                activity.goToExplore()
            }
        }

        (view.findViewById<MyNestedScrollView?>(R.id.nested_scroll_view))?.setHeaderView(
            view.findViewById(R.id.feed_header)
        )
        view.findViewById<NestedScrollLinearLayout>(R.id.feed_header)
            .setContainer(
                view.findViewById<NestedScrollToroContainer>(R.id.list_posts)
            )

        // When the outer scroll reaches the top, the app bar expands at once if no finger is down.
        // Otherwise the expansion is deferred through expandWidgetOnUp to the touch listener.
        view.findViewById<MyNestedScrollView>(R.id.nested_scroll_view).setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY == 0) {
                if (!isTouchingScrollView) {
                    view.findViewById<AppBarLayout?>(R.id.appbar_feed)?.setExpanded(true)
                }
                else {
                    expandWidgetOnUp = true
                }
            }
        })

        // Always returns false, so touches are never consumed and scrolling proceeds normally. The
        // listener only records whether a finger is down.
        val touchListener = View.OnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isTouchingScrollView = true
                }
                MotionEvent.ACTION_MOVE -> {
                    isTouchingScrollView = true
                }
                // For example, if the user drags to the top, scrollY hits 0 while touching and the
                // flag is set. On ACTION_UP or ACTION_CANCEL the bar expands and the flag is
                // cleared.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isTouchingScrollView = false

                    if (expandWidgetOnUp) {
                        view.findViewById<AppBarLayout?>(R.id.appbar_feed)?.setExpanded(true)
                        expandWidgetOnUp = false
                    }
                }
            }
            return@OnTouchListener false
        }

        // The same listener goes on both the header and the list, since either can receive the
        // drag that scrolls the outer view.
        view.findViewById<NestedScrollLinearLayout>(R.id.feed_header).setOnTouchListener(touchListener)
        view.findViewById<NestedScrollToroContainer>(R.id.list_posts).setOnTouchListener(touchListener)

        context?.let {
            if (UserUtils.getShowWellcomeScreen(it)) {
                UserUtils.putShowWellcomeScreen(it, false)
            }
        }

        Timber.d(",,,, Deeplink visited: $deepLinkVisited ")
        if (!deepLinkVisited) {
            deepLinkVisited = true

            Timber.d(",,,, profileDeepLinkHash: $profileDeepLinkHash ")
            this.profileDeepLinkHash?.let { deepLinkHash ->
                (this.context as? AppCompatActivity)?.let { activity ->
                    requireView().findViewById<View>(R.id.progress_container).alpha = 1f
                    // The progress container's alpha is forced to 1 before showProgress.
                    // ProfileLookupTask then runs in the background through Anko's doAsync and is
                    // given this fragment.
                    showProgress(true)
                    doAsync(task = ProfileLookupTask(activity, deepLinkHash, this@FeedFollowingFragment))
                }
            }

            // The hashes are independent. Every one that is present is handled, so several
            // navigations can start from one set of arguments.
            this.postDetailDeepLinkHash?.let { deepLinkHash ->
                (this.context as? AppCompatActivity)?.let { activity ->
                    NavigatorUtils.navigateToPostDetail(activity, deepLinkHash)
                }
            }

            this.petshowPostDetailDeepLinkHash?.let { deepLinkHash ->
                (this.context as? AppCompatActivity)?.let { activity ->
                    NavigatorUtils.navigateToPetShowPostDetailDispatcher(activity, deepLinkHash)
                }
            }

            this.zootivityDeepLinkHash?.let { deepLinkHash ->
                (this.activity as? MainActivity)?.handleZootivityDeepLink(deepLinkHash)
            }
        }

        // These are stored for the provide... overrides and are assigned after deep-link handling,
        // on every view creation.
        bubbleView = requireView().findViewById(R.id.notifications_bubble)
        notificationsButtonView = requireView().findViewById<ImageView>(R.id.img_notifications_button)
        bubbleView?.setOnClickListener {
            (this.context as? AppCompatActivity)?.let { activity ->
                NavigatorUtils.navigateToNotifications(activity)
            }
        }

        imgChatButton = requireView().findViewById<ImageView>(R.id.img_chat_button)

        // This runs last, so the views and adapters above exist before any observer fires.
        observe()
    }

    /**
     * Called by swipe-to-refresh. Invalidating the data sources makes both paged lists reload, and
     * the feed and pet observers clear the refresh spinner when new lists arrive. The chat button
     * is looked up through the activity, not this fragment's view.
     */
    internal fun refresh() {
        feedViewModel.invalidateDataSource()
        ptfViewModel.invalidateDataSource()
        petShowStatusViewModel.loadPetShowStatus()
        mainViewModel.loadIsChatEnabled()
        activity?.let {
            val imgChatButton = it.findViewById<ImageView>(R.id.img_chat_button)
            if (imgChatButton != null && imgChatButton.visibility == View.GONE) {
                // Chat button is hidden, so reload the feature flags
                mainViewModel.refreshFeatureFlags()
            }
        }
    }

    override fun getContentName() = "feed"

    override fun onPause() {
        super.onPause()

        feedViewAdapter?.onPause()
    }

    /**
     * The adapter is told before super.onDestroy. The first-pet flag is cleared whenever this
     * fragment is destroyed with an activity attached.
     */
    override fun onDestroy() {
        feedViewAdapter?.onDestroy()

        activity?.let {
            UserUtils.putFirstPet(it, false)
        }

        super.onDestroy()
    }

    /**
     * Scrolls both the inner list and the outer nested scroll view, because either can be away
     * from the top.
     */
    override fun onReselected() {
        view?.findViewById<NestedScrollToroContainer>(R.id.list_posts)?.apply {
            betterSmoothScrollToPosition(0)
        }
        view?.findViewById<MyNestedScrollView>(R.id.nested_scroll_view)?.smoothScrollTo(0, 0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Video playback in the feed is allowed only while the fragment is user-visible. The safe
        // call covers hints that arrive before onCreate has built the adapter.
        feedViewAdapter?.setCanPlayVideos(isVisibleToUser)
    }

    private fun observeFeed() {
        // Observing with viewLifecycleOwner ends these subscriptions with the view, so a recreated
        // view does not pile up duplicate observers.
        feedViewModel.postsLiveData.observe(viewLifecycleOwner, Observer<PagedList<Post>> {
            it?.let {
                view?.findViewById<View?>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.gone()
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
                if (it.size > 0) {
                    view?.findViewById<NestedScrollToroContainer?>(R.id.list_posts)?.visible()
                    view?.findViewById<LinearLayout?>(R.id.empty_feed)?.gone()
                    view?.findViewById<View?>(R.id.network_error)?.gone()
                    Timber.d("test observeFeed shouldScroll: ${feedViewModel.shouldScrollToTop.value}")
                    // With a scroll-to-top pending, submitting null first empties the adapter, so
                    // the new list is laid out from the start instead of being diffed against the
                    // old one. The flag is then cleared asynchronously with postValue.
                    if (feedViewModel.shouldScrollToTop.value == true) {
                        feedViewAdapter?.submitList(null)
                        feedViewModel.shouldScrollToTop.postValue(false)
                    }
                    feedViewAdapter?.submitList(it)
                }
                else {
                    // An empty list shows the empty-feed state only once the network state is
                    // DONE. While loading or after an error, the visible views are left as they
                    // are.
                    if (feedViewModel.networkStateLiveData?.value == NetworkState.DONE) {
                        view?.findViewById<NestedScrollToroContainer?>(R.id.list_posts)?.gone()
                        view?.findViewById<LinearLayout?>(R.id.empty_feed)?.visible()
                        view?.findViewById<View?>(R.id.network_error)?.gone()
                        bindPetsToFollowWidget()
                    }
                }
            }
        })

        // A true value invalidates the source. The resulting new PagedList reaches the observer
        // above, which clears the adapter and posts false. That false arrives here and does
        // nothing.
        feedViewModel.shouldScrollToTop.observe(viewLifecycleOwner, Observer {
            if (it != null && it){
                feedViewModel.invalidateDataSource()
            }
        })

        feedViewModel.networkStateLiveData?.observe(viewLifecycleOwner, FeedStateObserver(this))

        // The adapter observes the fragment's lifecycle, not the view's. This line runs on each
        // view creation, but LifecycleRegistry ignores a second add of the same observer.
        feedViewAdapter?.let {
            lifecycle.addObserver(it)
        }
    }

    private fun observe() {
        observeFeed()
        // Only non-empty pet pages replace petList and rebind the widget. An empty page still
        // stops the spinner but leaves the previous pets showing.
        ptfViewModel.petsLiveData.observe(viewLifecycleOwner, Observer<PagedList<Pet>> {
            it?.let {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
                if (it.size > 0) {
                    petList = it
                    bindPetsToFollowWidget()
                }
            }
        })

        // The widget title switches between the welcome text and the plain title according to the
        // engaged flag.
        ptfViewModel.isEngagedLiveData?.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it) {
                    view?.findViewById<View?>(R.id.widget_pets_to_follow)?.findViewById<TextView?>(R.id.textView)?.setText(getString(R.string.pets_to_follow_widget_welcome))
                }
                else {
                    view?.findViewById<View?>(R.id.widget_pets_to_follow)?.findViewById<TextView?>(R.id.textView)?.setText(getString(R.string.pets_to_follow_widget_title))
                }
            }
        })
        petShowStatusViewModel.petShowStatusLiveData.observe(viewLifecycleOwner, PetShowStatusObserver(this))
    }

    /**
     * These flags are shared by the scroll and touch listeners in onViewCreated. They live on the
     * fragment, so they are not reset when the view is recreated.
     */
    private var isTouchingScrollView: Boolean = false
    private var expandWidgetOnUp: Boolean = false

    /**
     * Does nothing while petList is null. Otherwise it makes the widget visible and builds a fresh
     * adapter and horizontal layout manager on every call.
     */
    private fun bindPetsToFollowWidget() {
        petList?.let {
            view?.findViewById<View>(R.id.widget_pets_to_follow)?.visible()

            ptfViewAdapter = PetToFollowListAdapter(errorListener)

            ptfViewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            view?.findViewById<View>(R.id.widget_pets_to_follow)?.findViewById<RecyclerView>(R.id.list_pets_to_follow)?.apply {
                layoutManager = ptfViewManager
                adapter = ptfViewAdapter
            }

            if (((it as? PagedList<Pet>)?.size ?: 0) == 0) {
                view?.findViewById<View>(R.id.widget_pets_to_follow)?.findViewById<TextView>(R.id.textView)?.gone()
            }
            else {
                view?.findViewById<View>(R.id.widget_pets_to_follow)?.findViewById<TextView>(R.id.textView)?.visible()
            }

            // snapshot() gives an immutable copy of the items loaded so far. Pages loaded into
            // petList later reach the widget only on the next bind.
            ptfViewAdapter.setPetsToFollow(it.snapshot())
        }
    }

    /**
     * The own-post menu is chosen only when a current pet exists and its owner id equals the
     * post's poster owner id. With no current pet, the generic menu is used.
     */
    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val context = activity as AppCompatActivity
        val popup = PopupMenu(context, view)
        val inflater: MenuInflater = popup.menuInflater
        val currentPet: Pet? = UserUtils.getCurrentPet(activity as AppCompatActivity)
        val currentPetOwnerId: Int? = currentPet?.ownerId
        val posterPetOwnerId: Int = post.posterPetOwnerId
        if (currentPetOwnerId != null && posterPetOwnerId == currentPetOwnerId) {
            inflater.inflate(R.menu.own_post_options, popup.menu)
        }
        else {
            inflater.inflate(R.menu.post_options, popup.menu)
        }
        // Item clicks are handed to PostOptionsMenuListener along with this fragment and the post.
        popup.setOnMenuItemClickListener(PostOptionsMenuListener(this, post))
        popup.show()
    }

    /**
     * The analytics event is tracked before the dialog opens, so it is recorded even when the user
     * cancels. The deletion itself runs only through DeletePostAction on the positive button.
     */
    internal fun deletePost(post: Post): Boolean {
        val activity = this.activity as AppCompatActivity
        AnalyticsUtils.trackCustomEventToDeletePost("feed")
        CustomDialogFragment.Builder(activity)
                .setTitle(R.string.title_delete_post_from_feed)
                .setPositiveButton(R.string.delete, DeletePostAction(activity, this, post))
                .setNegativeButton(R.string.cancel)
                .create()
                .show(fragmentManager, "dialog delete post")
        return true
    }

    /**
     * Returns true after starting navigation, as deletePost does after showing its dialog.
     */
    internal fun editPost(post: Post): Boolean {
        NavigatorUtils.navigateToEditPost(context as AppCompatActivity, post)
        return true
    }
}
