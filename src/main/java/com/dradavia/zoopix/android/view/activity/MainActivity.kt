package com.dradavia.zoopix.android.view.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.sendbird.android.SendBird
import com.sendbird.android.SendBird.ChannelHandler
import com.sendbird.android.SendBird.ConnectionState
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.isVisible
import com.dradavia.zoopix.android.extension.loadCircularImage
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.GlideApp
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.NotificationsUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.BottomNavigationViewHelper
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.viewmodel.AwardsViewModel
import com.dradavia.zoopix.android.view.viewmodel.FeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.FindFriendsViewModel
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowFeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel
import kotlinx.android.synthetic.main.activity_main.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import pl.droidsonroids.gif.GifDrawable
import timber.log.Timber
import java.util.Calendar

class MainActivity : ZoopixAppCompatActivity() {

    /**
     * Tab index to menu item id, in bottom bar order; navigateToTab passes these indexes to
     * viewModel.selectTab, and switchToLastOrExit turns the index from lastTabIndexAndPop back
     * into an item id through this map.
     */
    private val indexToId = mapOf(0 to R.id.feed_tab_dest, 1 to R.id.petshow_tab_dest, 2 to R.id.new_post_tab_dest, 3 to R.id.explore_tab_dest, 4 to R.id.profile_tab_dest)

    /**
     * A screen can install one of these to take over both the hardware back key and the toolbar
     * home arrow; while one is set, onBackPressed and onOptionsItemSelected call doBack and skip
     * navigation entirely.
     */
    interface OnBackPressedListener {
        fun doBack()
    }

    /**
     * Keeps push extras from navigating more than once: onResume runs on every return to the
     * activity, and the intent still holds the same extras each time.
     */
    private var fromNotificationsExtraHandled = false

    /**
     * True from onCreate until the next onPause; onNewIntent only acts on ACTION_VIEW links while
     * it is false, that is, after the activity has been paused at least once since it was created.
     */
    var onCreateCalled = false

    /**
     * Each lazy controller looks up the NavHost in the inflated layout, so none of them may be
     * read before setContentView in onCreate; once resolved, the same controller instance is
     * reused for the activity's lifetime.
     */
    private val navFeedController by lazy { findNavController(R.id.fragment_feed) }
    private val navPetShowController by lazy { findNavController(R.id.fragment_petshow) }
    private val navNewPostController by lazy { findNavController(R.id.fragment_new_post) }
    private val navExploreController by lazy { findNavController(R.id.fragment_explore) }
    private val navProfileController by lazy { findNavController(R.id.fragment_profile) }

    /**
     * The tab hosts are compared by identity with currentHost to tell which tab is showing; the
     * call sites that use !! throw if a container id is absent from the layout.
     */
    private val hostFeedFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_feed) }
    private val hostPetShowFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_petshow) }
    private val hostNewPostFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_new_post) }
    private val hostExploreFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_explore) }
    private val hostProfileFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_profile) }

    private lateinit var ptfViewModel: FindFriendsViewModel
    /**
     * NavHost of the visible tab; throughout the class, the last fragment in its child fragment
     * manager is treated as the screen on top.
     */
    private var currentHost: Fragment? = null

    @set:JvmName("showNavBottomValue")
    var showNavBottom = true
    @set:JvmName("onBackPressedListenerValue")
    var onBackPressedListener: OnBackPressedListener? = null

    // The screens call both as Java-style setters; the properties' JVM setters are renamed.
    fun setShowNavBottom(showNavBottom: Boolean) {
        this.showNavBottom = showNavBottom
    }

    fun setOnBackPressedListener(onBackPressedListener: OnBackPressedListener?) {
        this.onBackPressedListener = onBackPressedListener
    }

    /**
     * ARG_ORIGIN is the intent extra key; onCreate compares its value with ORIGIN_SPLASH to show
     * the splash GIF and with ORIGIN_ZOOCHAT to keep the bottom bar hidden, and
     * handleZootivityDeepLink checks it too.
     */
    companion object {
        const val ARG_ORIGIN = "origin"
        const val ORIGIN_SPLASH = "origin splash"
        const val ORIGIN_ZOOCHAT = "origin zoochat"
    }

    /**
     * Order matters here: icons are refreshed and the new-post stack is reset before the
     * tab-specific routing, and the reselect check runs before the item is checked. The listener
     * returns false so the view does not apply the selection itself; checking the item by hand
     * afterwards is what updates bottom_navigation.selectedItemId.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        handleOnSelectedIcon(it.itemId)
        // Runs on every tab press, so leaving the camera tab and coming back always starts again
        // at new_post_root.
        navNewPostController.popBackStack(R.id.new_post_root, false)
        when (it.itemId) {
            R.id.feed_tab_dest -> {
                navigateToTab(findViewById(R.id.section_feed), navFeedController, hostFeedFragment!!, 0)
            }

            R.id.explore_tab_dest -> {
                // The count is null when the host is missing, and null == 0 is false, so only an
                // existing, empty explore stack triggers the first navigation. For example, the
                // first visit sees 0 and pushes the explore start screen; later visits see 1 or
                // more and keep the user's place.
                val exploreBackStackSize = hostExploreFragment?.childFragmentManager?.backStackEntryCount
                if (exploreBackStackSize == 0) {
                    // currentController is pointed at the explore stack just before the
                    // NavigatorUtils call, which receives only the activity.
                    NavigatorUtils.currentController = navExploreController
                    NavigatorUtils.navigateToExplore(this)
                }
                navigateToTab(findViewById(R.id.section_explore), navExploreController, hostExploreFragment!!, 3)
            }

            R.id.new_post_tab_dest -> {
                // The bottom bar is hidden for the new-post flow; onResume shows it again when
                // activityStackCount is 0.
                showBottomBar(false)
                NavigatorUtils.currentController = navNewPostController
                NavigatorUtils.navigateToNewPost(this, false)
                navigateToTab(findViewById(R.id.section_new_post), navNewPostController, hostNewPostFragment!!, 2)
            }

            R.id.petshow_tab_dest -> {
                // Pet show routing only runs when the status differs, by the type's equals, from
                // the one saved at the last access. onCreate resets the saved status to null, so
                // the first press after launch routes whenever a status is cached; a second press
                // with the same status keeps whatever screen the user was on.
                val petShowStatus = UserUtils.getPetShowStatus(this)

                if (petShowStatus != UserUtils.getLastPetShowAccessStatus(this)) {
                    petShowStatus?.let {
                        UserUtils.saveLastAccessPetShowStatus(this, it)
                    }

                    // A null status or no current show counts as closed, which sends the user to
                    // best in show after the stack is popped back to petshow_root.
                    val showPetShowFeed = petShowStatus?.current?.isOpen == true
                    NavigatorUtils.currentController = navPetShowController
                    navPetShowController.popBackStack(R.id.petshow_root, false)

                    if (showPetShowFeed) {
                        NavigatorUtils.navigateToPetShowFeed(this, false)
                    } else {
                        NavigatorUtils.navigateToBestInShow(this, false)
                    }
                }

                navigateToTab(findViewById(R.id.section_petshow), navPetShowController, hostPetShowFragment!!, 1)
            }

            R.id.profile_tab_dest -> {
                navigateToTab(findViewById(R.id.section_profile), navProfileController, hostProfileFragment!!, 4)
            }
        }

        // selectedItemId still holds the previous item at this point, because the item is only
        // checked on the next line; equal ids mean the user pressed the tab that was already
        // showing.
        if (it.itemId == bottom_navigation.selectedItemId)
            onReselected(it.itemId)
        else
            onSelected(it.itemId)
        it.isChecked = true

        false
    }

    /**
     * The activity-scoped view models are assigned in onCreate before observe() runs;
     * userProfileViewModel, myPetsViewModel and feedViewModel are only assigned in switchPet or
     * the FOLLOW_REQUEST branch, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: MainViewModel
    private lateinit var petShowStatusViewModel: PetShowStatusViewModel
    private lateinit var awardsViewModel: AwardsViewModel
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var userProfileViewModel: UserProfileViewModel
    private lateinit var myPetsViewModel: MyPetsViewModel
    private lateinit var feedViewModel: FeedViewModel

    /**
     * Value of the ARG_ORIGIN extra, left empty when the intent has no extras.
     */
    var origin = ""

    override fun getContentName(): String = "main"

    /**
     * Reports firstTime as true at most once per application process for "main": the first call
     * adds the content name to the application's fragmentsFirstTime set, and later calls find it
     * there and report false. For example, on a fresh install the first event gets "true" and
     * every later one "false". If applicationContext is not a ZoopixApplication, the ?. chain
     * gives null, nothing is recorded, and every call reports the stored flag unchanged.
     */
    override fun getEventExtras(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            var firstTime = UserUtils.getFirstTime(this@MainActivity)

            if (firstTime) {
                if ((applicationContext as? ZoopixApplication)?.fragmentsFirstTime?.contains(getContentName()) == true) {
                    firstTime = false
                } else {
                    (applicationContext as? ZoopixApplication)?.fragmentsFirstTime?.add(getContentName())
                }
            }

            put("firstTime", firstTime.toString())
        }
    }

    /**
     * False while UserUtils.getFirstPet reports true; the pet show observer only loads the newest
     * award, and so only starts the winner animations, when this is true.
     */
    var showAnimation = true

    /**
     * Steps depend on each other: extras are read before setContentView, the lazy controllers and
     * hosts need the layout, currentTab must be assigned before any navigateToTab or showTab call,
     * and the view models must exist before observe() registers on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Timber.treeCount() > 0) Timber.d(">>>>> Main activity on create")

        onCreateCalled = true

        val extras = intent.extras
        if (extras != null) {
            origin = extras.getString(ARG_ORIGIN, "")
        }

        // Set before observe() so that the first pet show status emission already sees the right
        // value.
        showAnimation = !UserUtils.getFirstPet(this)

        setContentView(R.layout.activity_main)

        // Splash handoff: the GIF container is padded by the navigation bar height and shown, then
        // the GIF drawable is passed to GifWaitAction through a worker thread, a hop back to the
        // UI thread, and a second worker task.
        if (extras != null && extras.containsKey(ARG_ORIGIN) && extras.getString(ARG_ORIGIN) == ORIGIN_SPLASH) {
            gif_container.setPadding(0, SystemUtils.getNavBarHeight(this), 0, 0)
            gif_container?.visible()
            val gifDrawable: GifDrawable? = gif_splash.drawable as? GifDrawable
            doAsync {
                uiThread {
                    doAsync(task = GifWaitAction(gifDrawable!!, this@MainActivity))
                }
            }
        }

        // Feed is the starting tab, so the shared controller, the visible section and currentHost
        // are all set to agree on it before any tab switch happens.
        NavigatorUtils.currentController = navFeedController
        currentTab = section_feed
        currentHost = hostFeedFragment

        bottom_navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // A null tint list lets the tab drawables, including avatars and remote pet show theme
        // icons, show their own colours instead of a single tint.
        bottom_navigation.itemIconTintList = null
        BottomNavigationViewHelper.disableShiftMode(bottom_navigation)

        // Begins the analytics session; onDestroy stops it and submits the queued events.
        AnalyticsUtils.pinpointManager?.sessionClient?.startSession()

        // ViewModelProviders.of(this) scopes each view model to this activity, so fragments that
        // ask for them through the activity get the same instances.
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        petShowStatusViewModel = ViewModelProviders.of(this).get(PetShowStatusViewModel::class.java)
        awardsViewModel = ViewModelProviders.of(this).get(AwardsViewModel::class.java)
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        searchViewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)

        // The result arrives through viewModel.featureFlags, which observe() watches to drop the
        // SendBird connection when ZooChat is disabled.
        viewModel.refreshFeatureFlags()

        observe()

        // Clears the saved pet show access status, so the first pet show tab press after launch
        // routes to the current pet show screen.
        UserUtils.saveLastAccessPetShowStatus(this, null)
        UserUtils.setCurrentPetInvalidated(this, false)
        UserUtils.setLogoutCalled(this, false)

        // With no current pet stored, the logout flag is set first and then logout runs.
        if (UserUtils.getCurrentPet(this) == null) {
            UserUtils.setLogoutCalled(this, true)
            UserUtils.logout(this)
        }

        UserUtils.setMainActivity(this)

        // The pet show entry is menu position 1; its icon view sits inside the
        // BottomNavigationMenuView that is child 0 of the bar.
        val petshowNavBarLabel: MenuItem = bottom_navigation.menu.findItem(R.id.petshow_tab_dest)
        val iconPetShow: View =
                (bottom_navigation.getChildAt(0) as BottomNavigationMenuView).getChildAt(1).findViewById(R.id.icon)

        // Draws the initial icon set so that the selected item's icon matches the bar's starting
        // selection.
        handleOnSelectedIcon(bottom_navigation.selectedItemId)

        // Dimensions are given in dp and converted to pixels; at density 2.0 this makes the pet
        // show icon 120 by 48 px. setupBottomNavIconsSize replaces these sizes on each status
        // update.
        iconPetShow.layoutParams.apply {
            height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
            ).toInt()
            width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics
            ).toInt()
            iconPetShow.layoutParams = this
        }


        // Uses the cached status: an open show swaps in the active pet show icon and starts
        // loading the theme's remote icons.
        UserUtils.getPetShowStatus(this)?.let {
            val hasPetShow = it.current?.isOpen == true

            if (hasPetShow) {
                petshowNavBarLabel.setIcon(R.drawable.ic_menu_petshow_active)
                refreshPetShowIcon()
            }
        }

        KeyboardVisibilityEvent.setEventListener(this, KeyboardVisibilityListener(this))

        // Opens a chat when the launching intent carries a group channel URL.
        handleSendBirdNotifications(intent)

        // OPEN_EXPLORE opens the explore tab once per activity, guarded by openedExplore. For a
        // ZooChat origin this activity was started from a chat: the bar is hidden and kept hidden
        // by shouldAlwaysHideBottomNavBar, and the raised activityStackCount stops onResume from
        // showing it again.
        intent.extras?.let {
            if (it.containsKey("OPEN_EXPLORE") && !openedExplore) {
                openedExplore = true
                goToExplore()
            } else if (it.containsKey(ARG_ORIGIN) && it.getString(ARG_ORIGIN) == ORIGIN_ZOOCHAT) {
                if (Timber.treeCount() > 0) Timber.d(">>>>> from zoochat")
                showBottomBar(false)
                viewModel.activityStackCount++
                if (Timber.treeCount() > 0) Timber.d(">>>>> viewModel.activityStackCount: ${viewModel.activityStackCount}")
                viewModel.shouldAlwaysHideBottomNavBar = true
                viewModel.finishOnBackPressed.postValue(true)
                if (Timber.treeCount() > 0) Timber.d(">>>>> viewModel.shouldAlwaysHideBottomNavBar: ${viewModel.shouldAlwaysHideBottomNavBar}")
            }
        }
    }

    /**
     * Does nothing unless the intent has a GROUP_CHANNEL_URL extra.
     */
    private fun handleSendBirdNotifications(intent: Intent) {
        intent.getStringExtra("GROUP_CHANNEL_URL")?.let {
            openChat(it)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A tapped chat push reaches the running activity here (singleTop, the push's CLEAR_TOP).
        intent?.let { handleSendBirdNotifications(it) }

        // Deep links are only handled after the activity has passed through onPause. Paths are
        // matched by substring in this order. For example, data ending in "/p/post/abc" selects
        // postDetailHash with the hash "abc", the text after the last slash, so a trailing slash
        // yields an empty hash.
        if (!onCreateCalled && (intent?.action == Intent.ACTION_VIEW) && intent.dataString != null) {
            val dataString = intent.dataString
            val keyToFind: String? =
                    when {
                        dataString!!.contains("/p/profile/") -> "profileHash"
                        dataString.contains("/p/petshow-post/") -> "petShowPostDetailHash"
                        dataString.contains("/p/post/") -> "postDetailHash"
                        dataString.contains("/p/zootivity/") -> "zootivityHash"
                        else -> null
                    }

            if (keyToFind != null) {
                if (keyToFind != "zootivityHash") {
                    val hashName = dataString.substring(dataString.lastIndexOf("/") + 1)

                    val bundle: Bundle = bundleOf(keyToFind to hashName)
                    // Selecting the feed tab runs the listener, which points the shared controller
                    // at the feed. feed_dest is then popped inclusively and navigated to again, so
                    // the feed screen is rebuilt with the hash argument.
                    bottom_navigation.setSelectedItemId(R.id.feed_tab_dest)
                    navFeedController.popBackStack(R.id.feed_dest, true)
                    navFeedController.navigate(R.id.feed_dest, bundle)
                } else {
                    handleZootivityDeepLink(dataString)
                }
            }
        }
    }

    /**
     * Reads the activity's own intent, which onNewIntent does not replace. A link from ZooChat
     * stays on the feed stack with the bar hidden, while any other link switches to the explore
     * tab first. The progress overlay is made fully opaque and shown before
     * ZootivityDeepLinkAction runs on a background thread with the chosen controller.
     */
    fun handleZootivityDeepLink(data: String) {
        val isFromZooChat = intent.extras?.getString(ARG_ORIGIN) == ORIGIN_ZOOCHAT

        val controller = if (isFromZooChat) {
            navFeedController

        } else {
            bottom_navigation.setSelectedItemId(R.id.explore_tab_dest)
            navExploreController
        }

        progress_container.alpha = 1.0f
        showProgress(true)
        doAsync {
            ZootivityDeepLinkAction(this@MainActivity, data, controller).invoke(this)
        }
    }

    /**
     * The open is tracked as coming from a push notification or from a banner, depending on the
     * intent's flag. With SendBird OPEN or CONNECTING the chat screen opens right away; otherwise
     * it connects first and opens the chat only if the callback reports success, doing nothing
     * when the connection fails.
     */
    private fun openChat(channelUrl: String) {
        if (Timber.treeCount() > 0) Timber.d(">>>>>>>>>> channelUrl: $channelUrl")
        if (intent.getBooleanExtra("FROM PUSH NOTIFICATION", false)) {
            AnalyticsUtils.trackCustomOpenChatEvent("push notification")
        } else {
            AnalyticsUtils.trackCustomOpenChatEvent("banner")
        }

        if (SendBird.getConnectionState() != ConnectionState.OPEN && SendBird.getConnectionState() != ConnectionState.CONNECTING) {
            if (Timber.treeCount() > 0) Timber.d(">>>>>>>>>> not connected. Connecting")
            SendBirdUtil.connectToSendBird(this) { connected ->
                if (connected) {
                    if (Timber.treeCount() > 0) Timber.d(">>>>>>>>>> connected")
                    val intent = Intent(this, GroupChannelActivity::class.java)
                    intent.putExtra("GROUP_CHANNEL_URL", channelUrl)
                    startActivity(intent)
                }
            }
        } else {
            if (Timber.treeCount() > 0) Timber.d(">>>>>>>>>> connected")
            val intent = Intent(this, GroupChannelActivity::class.java)
            intent.putExtra("GROUP_CHANNEL_URL", channelUrl)
            startActivity(intent)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // Re-selecting the feed item runs the navigation listener, which rebuilds the feed tab's
        // state after a restore.
        if (currentHost == hostFeedFragment) bottom_navigation.setSelectedItemId(R.id.feed_tab_dest)
    }

    /**
     * An installed back listener always wins. On a tab's root screen (feed, pet show feed, best in
     * show, new post, search, main profile or new_post_root) switchToLastOrExit decides between
     * going up, switching to the previous tab or finishing; deeper screens navigate up on the
     * shared controller, and nothing happens while the shared controller is null.
     */
    override fun onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener!!.doBack()

        } else {
            if (NavigatorUtils.currentController?.currentDestination?.id == R.id.feed_dest ||
                    NavigatorUtils.currentController?.currentDestination?.id == R.id.petshow_feed_dest ||
                    NavigatorUtils.currentController?.currentDestination?.id == R.id.best_in_show_dest ||
                    NavigatorUtils.currentController?.currentDestination?.id == R.id.new_post_dest ||
                    NavigatorUtils.currentController?.currentDestination?.id == R.id.search_dest ||
                    NavigatorUtils.currentController?.currentDestination?.id == R.id.main_profile_dest
            ) {
                switchToLastOrExit()
            } else if (NavigatorUtils.currentController?.currentDestination?.id == R.id.new_post_root) {
                switchToLastOrExit()
            } else {
                NavigatorUtils.currentController?.navigateUp()
            }
        }
    }

    override fun onResume() {
        if (Timber.treeCount() > 0) Timber.d(">>>>> main on resume")
        super.onResume()

        if (Timber.treeCount() > 0) Timber.d(">>>>> viewModel.activityStackCount: ${viewModel.activityStackCount}")

        // A count of zero means this instance was not started from a chat, so the always-hide flag
        // is cleared and the bar is shown.
        if (viewModel.activityStackCount == 0) {
            viewModel.shouldAlwaysHideBottomNavBar = false
            showBottomBar(true)
        }
        if (Timber.treeCount() > 0) Timber.d(">>>>> viewModel.shouldAlwaysHideBottomNavBar: ${viewModel.shouldAlwaysHideBottomNavBar}")

        // Marks only the visible tab's top screen as user-visible.
        setUserVisibleHint()

        SystemUtils.checkForUpdates(this)

        // Restores the muted state that onPause saved.
        UserUtils.recoverMutedFromBackup(this)

        // Checks push notification extras and navigates to them
        val extras = intent.extras
        // Selecting the feed first runs the listener, which points the shared controller at the
        // feed stack before handlePushNotification navigates. The guard flag makes this run at
        // most once per activity instance.
        if (extras != null && !fromNotificationsExtraHandled && extras.containsKey("from push notification") && extras.getBoolean("from push notification")) {
            bottom_navigation.setSelectedItemId(R.id.feed_tab_dest)
            handlePushNotification(extras)
            fromNotificationsExtraHandled = true
        }

        // The channel handler is only registered when SendBird is connected or connecting; onPause
        // removes it again.
        if (SendBird.getConnectionState() == ConnectionState.OPEN || SendBird.getConnectionState() == ConnectionState.CONNECTING) {
            addDirectMessagesListener()
        }

        // Recomputed from the bar's selection because NavigatorUtils.currentController is static
        // state that screens shown while away can repoint; an unknown id falls back to the feed.
        NavigatorUtils.currentController = when(bottom_navigation.selectedItemId) {
            R.id.feed_tab_dest -> navFeedController
            R.id.petshow_tab_dest -> navPetShowController
            R.id.new_post_tab_dest -> navNewPostController
            R.id.explore_tab_dest -> navExploreController
            R.id.profile_tab_dest -> navProfileController
            else -> navFeedController
        }
    }

    /**
     * Any push with a type first opens the notifications screen, then pushes a type-specific
     * screen on top. In the pet show branches, a status load is requested and the LiveData is
     * observed. LiveData hands an observer its latest value when it becomes active, so the first
     * emission may be a cached status; the one-element array is a flag the lambda can change, so
     * only that first emission navigates, although the observer stays registered for the
     * activity's lifetime.
     */
    private fun handlePushNotification(bundle: Bundle) {
        if (bundle.containsKey("type")) {
            NavigatorUtils.navigateToNotifications(this)

            when(bundle.get("type")) {
                "PETSHOW_STARTED", "PETSHOW_PET_RANKING" -> {
                    val hasSentStatus = booleanArrayOf(false)
                    petShowStatusViewModel.loadPetShowStatus()
                    petShowStatusViewModel.petShowStatusLiveData.observe(this, Observer<PetShowStatus> {
                        if (!hasSentStatus[0]) {
                            hasSentStatus[0] = true
                            if (it != null && it.current != null && it.current!!.isOpen) {
                                NavigatorUtils.navigateToPetShowFeed(this@MainActivity, true)
                            } else {
                                NavigatorUtils.navigateToBestInShow(this@MainActivity, true)
                            }
                        }
                    })
                }
                "PETSHOW_ENDED" -> {
                    NavigatorUtils.navigateToBestInShow(this, true)
                }
                "PETSHOW_WINNER_1_PLACE", "PETSHOW_WINNER_2_PLACE", "PETSHOW_WINNER_3_PLACE", "PETSHOW_WINNER_RIBBON" -> {
                    // Winner notifications only open the notifications screen
                }
                "MASS_NOTIFICATION" -> {
                    // The petShowId extra chooses the target: a value above 0 opens the pet show
                    // feed or best in show depending on the status, while 0, a negative value or a
                    // missing key opens the emitter pet's profile. For example, petShowId 12 with
                    // an open show leads to the pet show feed, and petShowId 0 leads to the
                    // profile.
                    if (bundle.containsKey("emitterUserId") && bundle.containsKey("emitterPetId")) {
                        val emitterPet = Pet(bundle.getInt("emitterPetId"))
                        emitterPet.ownerId = bundle.getInt("emitterUserId")
                        val hasSentStatus = booleanArrayOf(false)
                        petShowStatusViewModel.loadPetShowStatus()
                        petShowStatusViewModel.petShowStatusLiveData.observe(this, Observer<PetShowStatus> {
                            if (!hasSentStatus[0]) {
                                hasSentStatus[0] = true

                                if (bundle.containsKey("petShowId")) {
                                    if (bundle.getInt("petShowId") > 0) {
                                        if (it != null && it.current != null && it.current!!.isOpen) {
                                            NavigatorUtils.navigateToPetShowFeed(this@MainActivity, true)
                                        } else {
                                            NavigatorUtils.navigateToBestInShow(this@MainActivity, true)
                                        }
                                    } else {
                                        NavigatorUtils.navigateToProfile(this@MainActivity, emitterPet)
                                    }
                                } else {
                                    NavigatorUtils.navigateToProfile(this@MainActivity, emitterPet)
                                }
                            }
                        })
                    }
                }
                "FOLLOW_ACCEPTED", "FOLLOW", "PET_BIRTHDAY" -> {
                    if (bundle.containsKey("emitterPetId") && bundle.containsKey("emitterUserId")) {
                        val emitterPet = Pet(bundle.getInt("emitterPetId"))
                        emitterPet.ownerId = bundle.getInt("emitterUserId")
                        NavigatorUtils.navigateToProfile(this, emitterPet)
                    }
                }
                "FOLLOW_REQUEST" -> {
                    // The pets LiveData is observed without a load being requested here, so this
                    // branch relies on the pet list already present or loaded elsewhere. On the
                    // first emission the pet from the push is looked up by id, switched to if it
                    // is not the current pet, and the follow requests screen is opened.
                    val hasPetSwitched = booleanArrayOf(false)
                    if (bundle.containsKey("petId")) {
                        myPetsViewModel = ViewModelProviders.of(this).get(MyPetsViewModel::class.java)
                        val petId = bundle.getInt("petId")
                        myPetsViewModel.petsLiveData.observe(this, Observer {
                            if (!hasPetSwitched[0]) {
                                hasPetSwitched[0] = true

                                val filteredPet: Pet? = it?.firstOrNull { pet -> pet.id == petId }

                                val handled = filteredPet?.let { pet ->
                                    UserUtils.getCurrentPet(this@MainActivity)?.let { currentPet ->
                                        if (currentPet.id != pet.id) {
                                            switchPet(pet)
                                        }

                                        NavigatorUtils.navigateToFollowRequests(this@MainActivity)
                                    }
                                }

                                // handled is the inner let's value, which is null at least when
                                // the pet is not in the list or no current pet is stored; the user
                                // then gets a toast instead of navigation.
                                if (handled == null) {
                                    Toast.makeText(this@MainActivity, getString(R.string.your_pet_not_found), Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
                "PETSHOW_COMMENT_LIKED", "PETSHOW_POST_COMMENTED", "PETSHOW_POST_COMMENTED_BY_SOMEONE_ELSE", "PETSHOW_POST_COMMENT_MENTION" -> {
                    // Pet show comment pushes pass true as the first flag to navigateToComments,
                    // together with the pet show comment id; regular post comments below pass
                    // false with the regular comment id. All four keys must be present, otherwise
                    // nothing opens after the notifications screen.
                    if (bundle.containsKey("postId") && bundle.containsKey("posterPetId") && bundle.containsKey("posterUserId") && bundle.containsKey("petShowCommentId")) {
                        val post = Post(bundle.getInt("postId"))
                        post.posterPetId = bundle.getInt("posterPetId")
                        post.posterPetOwnerId = bundle.getInt("posterUserId")
                        val petShowCommentId = bundle.getInt("petShowCommentId")
                        NavigatorUtils.navigateToComments(this, post, true, true, petShowCommentId)
                        AnalyticsUtils.trackCustomEventGoToComments("push notification")
                    }
                }
                "POST_COMMENTED", "POST_COMMENT_MENTION", "POST_COMMENTED_BY_SOMEONE_ELSE", "COMMENT_LIKED" -> {
                    if (bundle.containsKey("postId") && bundle.containsKey("posterPetId") && bundle.containsKey("posterUserId") && bundle.containsKey("commentId")) {
                        val post = Post(bundle.getInt("postId"))
                        post.posterPetId = bundle.getInt("posterPetId")
                        post.posterPetOwnerId = bundle.getInt("posterUserId")
                        val commentId = bundle.getInt("commentId")
                        NavigatorUtils.navigateToComments(this, post, false, true, commentId)
                        AnalyticsUtils.trackCustomEventGoToComments("push notification")
                    }
                }
                else -> {
                    // Unlisted types open the post detail when the post keys are present, and
                    // otherwise stop at the notifications screen.
                    if (bundle.containsKey("postId") && bundle.containsKey("posterPetId") && bundle.containsKey("posterUserId")) {
                        val post = Post(bundle.getInt("postId"))
                        post.posterPetId = bundle.getInt("posterPetId")
                        post.posterPetOwnerId = bundle.getInt("posterUserId")
                        NavigatorUtils.navigateToPostDetail(this, post, false, true)
                    }
                }
            }
        }
    }

    /**
     * Uses a fixed handler id, the same one removeDirectMessagesListener removes in onPause.
     */
    private fun addDirectMessagesListener() {
        if (Timber.treeCount() > 0) Timber.d(">>>>> add messages listener")

        SendBird.addChannelHandler("MAIN_CHANNEL_HANDLER_ID", object : ChannelHandler() {
            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                if (Timber.treeCount() > 0) Timber.d(">>>>>>>>> message received")

                // Each incoming message sets the unread flag and sends the local "MessageReceived"
                // broadcast before any filtering, so unread state updates even for channels that
                // get no notification.
                PreferenceUtils.hasUnreadMessages = true
                val intent = Intent("MessageReceived")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                // Local notifications are shown only for group channels whose push trigger option
                // is not OFF; any other channel type stops here.
                if (channel is GroupChannel) {
                    if (channel.myPushTriggerOption == GroupChannel.PushTriggerOption.OFF)
                        return
                } else {
                    return
                }

                val otherPet = SendBirdUtil.getOtherPetFromChannel(applicationContext, channel)
                // A user message shows its text, a file message a formatted line with the file
                // name, and any other type a generic string.
                val text = when (message) {
                    is UserMessage -> {
                        message.message
                    }
                    is FileMessage -> {
                        getString(R.string.new_file_message, message.name)
                    }
                    else -> {
                        getString(R.string.new_message)
                    }
                }
                NotificationsUtil.sendMessageNotification(this@MainActivity, text, otherPet?.username, channel.url)
            }

            override fun onReadReceiptUpdated(channel: GroupChannel) {
            }

            override fun onTypingStatusUpdated(channel: GroupChannel) {
            }

            // Only pending invitations are handled. An invitation from a member this user has
            // blocked is declined with an empty callback; otherwise a notification names both the
            // inviting pet and the user's own pet from the channel.
            override fun onUserReceivedInvitation(channel: GroupChannel, inviter: User, invitees: List<User>) {
                if (channel.myMemberState == Member.MemberState.INVITED) {
                    val member = SendBirdUtil.getOtherMemberFromChannel(this@MainActivity, channel)

                    member?.let { it ->
                        if (it.isBlockedByMe) {
                            channel.declineInvitation { }
                        } else {
                            if (Timber.treeCount() > 0) Timber.d(">>> User received invitation")

                            val otherPet = SendBirdUtil.getOtherPetFromChannel(this@MainActivity, channel)
                            val myPet = SendBirdUtil.getMyPetFromChannel(this@MainActivity, channel)
                            val text = getString(R.string.someone_wants_to_send_message, otherPet?.username, myPet?.username)
                            NotificationsUtil.sendMessageNotification(this@MainActivity, text, otherPet?.username, channel.url)
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        if (Timber.treeCount() > 0) Timber.d("========>>> main activity on pause")
        // Marks the visible tab's top screen as hidden before the activity pauses.
        currentHost?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)
        // Saves the muted state so that onResume can restore it.
        UserUtils.saveMutedToBackup(this)
        removeDirectMessagesListener()
        // Cleared here so that deep links delivered while the activity is in the background are
        // handled by onNewIntent.
        onCreateCalled = false
        super.onPause()
    }

    private fun removeDirectMessagesListener() {
        if (Timber.treeCount() > 0) Timber.d("========> remove channel handler")
        SendBird.removeChannelHandler("MAIN_CHANNEL_HANDLER_ID")
    }

    /**
     * A tab's own start screens sit on its back stack, so each tab has its own threshold for a
     * deeper screen: feed and profile need more than 0 entries, pet show and explore more than 1,
     * and new post more than 2. For example, explore at 1 entry (the start screen pushed on first
     * visit) switches tabs, while 2 entries navigates up. Otherwise the previous tab index from
     * MainViewModel is selected, running the listener, and a negative index finishes the activity.
     */
    private fun switchToLastOrExit() {
        val backStack = currentHost?.childFragmentManager?.backStackEntryCount ?: 0

        if (
            (backStack > 0 && currentHost != hostNewPostFragment && currentHost != hostPetShowFragment && currentHost != hostExploreFragment)
            || (currentHost == hostPetShowFragment && backStack > 1)
            || (currentHost == hostNewPostFragment && backStack > 2)
            || (currentHost == hostExploreFragment && backStack > 1)
        ) {
            NavigatorUtils.currentController?.navigateUp()
        } else {
            val lastTabAndPop = viewModel.lastTabIndexAndPop
            if (lastTabAndPop >= 0) {
                indexToId[lastTabAndPop]?.let {
                    bottom_navigation.selectedItemId = it
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Cancelling the timer keeps its onFinish from reloading the pet show status after destroy.
     * Glide's memory cache is cleared, and the analytics session is stopped and its events
     * submitted, before super.onDestroy().
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        Glide.get(this).clearMemory()

        AnalyticsUtils.pinpointManager?.sessionClient?.stopSession()
        AnalyticsUtils.pinpointManager?.analyticsClient?.submitEvents()

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded only while the current destination is new_post_dest,
        // and only to the first child fragment of the feed host.
        if (NavigatorUtils.currentController?.currentDestination?.id == R.id.new_post_dest) {
            supportFragmentManager.findFragmentById(R.id.fragment_feed)?.let {
                it.childFragmentManager.fragments.first()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * The toolbar home arrow mirrors back handling: an installed listener gets doBack, otherwise
     * the shared controller navigates up; the event is consumed either way.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            if (onBackPressedListener != null) {
                onBackPressedListener!!.doBack()
            } else {
                NavigatorUtils.currentController?.navigateUp()
            }

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * All five hosts' top screens are first marked hidden, then the current host's top screen is
     * marked visible; the current host is one of the five, so this order is what leaves it
     * visible. The isAdded checks skip hosts that are not attached.
     */
    private fun setUserVisibleHint() {
        if (hostFeedFragment?.isAdded == true) hostFeedFragment?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)
        if (hostPetShowFragment?.isAdded == true)  hostPetShowFragment?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)
        if (hostNewPostFragment?.isAdded == true) hostNewPostFragment?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)
        if (hostExploreFragment?.isAdded == true) hostExploreFragment?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)
        if (hostProfileFragment?.isAdded == true)  hostProfileFragment?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(false)

        if (currentHost?.isAdded == true) currentHost?.childFragmentManager?.fragments?.last()?.setUserVisibleHint(true)
    }

    /**
     * The old top fragment is hidden and, unless it belongs to the new-post host, has its onPause
     * method called directly; the new top fragment is marked visible and has onResume called.
     * Calling these methods directly runs the fragments' own code without the FragmentManager
     * changing their lifecycle state. The shared controller and currentHost are switched between
     * the two steps, and the index is recorded before the section swap.
     */
    private fun navigateToTab(section: View, navController: NavController, navHost: Fragment, tabIndex: Int) {
        currentHost?.childFragmentManager?.fragments?.let { if (it.isNotEmpty()) {
            val current = currentHost?.childFragmentManager?.fragments?.last()

            if (currentHost != hostNewPostFragment)
                current?.onPause()

            current?.setUserVisibleHint(false)
        } }

        NavigatorUtils.currentController = navController
        currentHost = navHost

        currentHost?.childFragmentManager?.fragments?.let { if (it.isNotEmpty()) {
            val current = currentHost?.childFragmentManager?.fragments?.last()
            current?.setUserVisibleHint(true)
            current?.onResume()
        } }

        viewModel.selectTab(tabIndex)

        showTab(section)
    }

    /**
     * Section view that is visible now; onCreate sets it to section_feed, and showTab replaces it
     * on each switch.
     */
    private lateinit var currentTab: View

    /**
     * Pressing the visible tab again either returns to the tab's root when the stack is deeper
     * than its threshold, or hands the press to the top screen through handleOnReselected. Pet
     * show re-routes after popping, to the feed or to best in show depending on the cached status.
     * Profile pops main_profile_dest inclusively and navigates to it again, so a fresh profile
     * screen replaces it.
     */
    private fun onReselected(menuItemId: Int) {
        when (menuItemId) {
            R.id.feed_tab_dest -> {
                if (hostFeedFragment!!.childFragmentManager.backStackEntryCount > 0) {
                    navFeedController.popBackStack(R.id.feed_dest, false)
                } else {
                    handleOnReselected(navFeedController, hostFeedFragment!!)
                }
            }

            R.id.explore_tab_dest -> {
                if (hostExploreFragment!!.childFragmentManager.backStackEntryCount > 1) {
                    navExploreController.popBackStack(R.id.search_dest, false)
                } else {
                    handleOnReselected(navExploreController, hostExploreFragment!!)
                }
            }

            R.id.new_post_tab_dest -> {
                handleOnReselected(navNewPostController, hostNewPostFragment!!)
            }

            R.id.petshow_tab_dest -> {
                if (hostPetShowFragment!!.childFragmentManager.backStackEntryCount > 1) {
                    navPetShowController.popBackStack(R.id.petshow_root, false)
                    val petShowStatus = UserUtils.getPetShowStatus(this)

                    val showPetShowFeed = petShowStatus?.current?.isOpen ?: false

                    if (showPetShowFeed) {
                        NavigatorUtils.navigateToPetShowFeed(this, false)
                    } else {
                        NavigatorUtils.navigateToBestInShow(this, false)
                    }

                } else {
                    handleOnReselected(navPetShowController, hostPetShowFragment!!)
                }
            }

            R.id.profile_tab_dest -> {
                if (hostProfileFragment!!.childFragmentManager.backStackEntryCount > 0) {
                    navProfileController.popBackStack(R.id.main_profile_dest, true)
                    navProfileController.navigate(R.id.main_profile_dest)
                } else {
                    handleOnReselected(navProfileController, hostProfileFragment!!)
                }
            }
        }
    }

    /**
     * Child fragments are walked newest first, and onReselected is called on each one whose class
     * canonical name equals the current destination's class name and that implements
     * OnReselectedDelegate, so several instances of the same screen class on one stack are all
     * notified.
     */
    private fun handleOnReselected(navController: NavController, hostFragment: Fragment) {
        val navigatorDestination = navController.currentDestination as FragmentNavigator.Destination
        val destinationName = navigatorDestination.className

        val navFragments = hostFragment.childFragmentManager.fragments
        val navFragmentsIterator = navFragments.asReversed().iterator()

        while (navFragmentsIterator.hasNext()) {
            val fragment = navFragmentsIterator.next()

            if (fragment != null && fragment.javaClass.canonicalName == destinationName && fragment is OnReselectedDelegate) {
                fragment.onReselected()
            }
        }
    }

    /**
     * Works like onReselected for a first press on a tab, notifying screens that implement
     * OnSelectedDelegate.
     */
    private fun onSelected(menuItemId: Int) {
        when (menuItemId) {
            R.id.feed_tab_dest -> handleOnSelected(navFeedController, hostFeedFragment!!)

            R.id.petshow_tab_dest -> handleOnSelected(navPetShowController, hostPetShowFragment!!)

            R.id.new_post_tab_dest -> handleOnSelected(navNewPostController, hostNewPostFragment!!)

            R.id.explore_tab_dest -> handleOnSelected(navExploreController, hostExploreFragment!!)

            R.id.profile_tab_dest -> handleOnSelected(navProfileController, hostProfileFragment!!)
        }
    }

    /**
     * All five icons are reset to their unselected form and then the selected item gets its
     * highlighted form. Profile icons are copied from the hidden imageViewProfile* views that
     * refreshProfileIcon fills, and the open pet show icons from the imageViewPetShowTheme* views
     * that refreshPetShowIcon fills; a closed show uses the bundled star drawables instead.
     */
    private fun handleOnSelectedIcon(menuItemId: Int) {
        val tabFeed: MenuItem = bottom_navigation.menu.findItem(R.id.feed_tab_dest)
        val tabPetShow: MenuItem = bottom_navigation.menu.findItem(R.id.petshow_tab_dest)
        val tabNewPost: MenuItem = bottom_navigation.menu.findItem(R.id.new_post_tab_dest)
        val tabExplore: MenuItem = bottom_navigation.menu.findItem(R.id.explore_tab_dest)
        val tabProfile: MenuItem = bottom_navigation.menu.findItem(R.id.profile_tab_dest)

        val petShowStatus = UserUtils.getPetShowStatus(this)
        val hasPetShow = petShowStatus?.current?.isOpen ?: false

        tabFeed.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_feed))
        tabNewPost.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_camera))
        tabExplore.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_search_small))
        tabProfile.setIcon(imageViewProfileUnselected.drawable)

        if (hasPetShow) {
            if (imageViewPetShowThemeUnselected.drawable != null) {
                tabPetShow.setIcon(imageViewPetShowThemeUnselected.drawable)
            } else {
                refreshPetShowIcon()
            }

            tabPetShow.setIcon(imageViewPetShowThemeUnselected.drawable)
        } else {
            tabPetShow.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_star))
        }

        when (menuItemId) {
            R.id.feed_tab_dest -> tabFeed.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_feed_selected))

            R.id.petshow_tab_dest -> {
                if (hasPetShow) {
                    tabPetShow.setIcon(imageViewPetShowThemeSelected.drawable)
                } else {
                    tabPetShow.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_star_selected))
                }
            }

            R.id.new_post_tab_dest -> tabNewPost.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_camera_selected))

            R.id.explore_tab_dest -> tabExplore.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_search_small_selected))

            R.id.profile_tab_dest -> tabProfile.setIcon(imageViewProfileSelected.drawable)
        }
    }

    /**
     * Uses the given status or falls back to the cached one. The show condition holds only when a
     * current show exists and is open. Both theme icons are loaded into the hidden image views
     * with bundled placeholders and error images. Each listener redraws the tab icons after a load
     * or failure and returns false, so Glide still sets the image or error drawable into the view.
     */
    private fun refreshPetShowIcon(pssp: PetShowStatus? = null) {
        val petShowStatus = pssp ?: UserUtils.getPetShowStatus(this)
        val hasPetShow = petShowStatus?.current != null && (petShowStatus.current == null || petShowStatus.current!!.isOpen)

        if (hasPetShow) {
            petShowStatus?.current?.newTheme?.let { newTheme ->
                val petShowIconUrl = newTheme.navigationIcon
                if (petShowIconUrl != null) {
                    GlideApp.with(this)
                            .load(petShowIconUrl)
                            .placeholder(R.drawable.ic_menu_petshow_active)
                            .error(R.drawable.ic_menu_petshow_active)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    handleOnSelectedIcon(bottom_navigation.selectedItemId)
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    imageViewPetShowThemeUnselected.setImageDrawable(resource)
                                    handleOnSelectedIcon(bottom_navigation.selectedItemId)
                                    return false
                                }

                            })
                            .into(imageViewPetShowThemeUnselected)
                }

                val petShowSelectedIcon = newTheme.navigationIconSelected
                if (petShowSelectedIcon != null) {
                    GlideApp.with(this)
                            .load(petShowSelectedIcon)
                            .placeholder(R.drawable.ic_menu_petshow_active_selected)
                            .error(R.drawable.ic_menu_petshow_active_selected)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    handleOnSelectedIcon(bottom_navigation.selectedItemId)
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    imageViewPetShowThemeSelected.setImageDrawable(resource)
                                    handleOnSelectedIcon(bottom_navigation.selectedItemId)
                                    return false
                                }

                            })
                            .into(imageViewPetShowThemeSelected)
                }
            }
        } else {
            // With no open show, the pet show item goes back to the star icon and the icons are
            // redrawn for the current selection.
            bottom_navigation.menu.findItem(R.id.petshow_tab_dest).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_star))
            handleOnSelectedIcon(bottom_navigation.selectedItemId)
        }
    }

    /**
     * Menu position 1 (pet show) becomes 56 by 34 dp while a show is open. The last item, profile,
     * is a 34 dp square, and every other item 28 dp. For example, with five items, index 4 gets 34
     * dp, which is 102 px at density 3. Assigning the layout params back through setLayoutParams
     * makes the view lay out again.
     */
    private fun setupBottomNavIconsSize() {

        val petShowStatus = UserUtils.getPetShowStatus(this)
        val hasPetShow = petShowStatus?.current?.isOpen ?: false

        val navigationRoot: BottomNavigationMenuView? = bottom_navigation.getChildAt(0) as? BottomNavigationMenuView

        navigationRoot?.let {
            for (i in 0 until it.childCount) {
                val icon = it.getChildAt(i).findViewById<View>(R.id.icon)
                val layoutParams = icon?.layoutParams

                if (i == 1 && hasPetShow) {
                    layoutParams?.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics
                    ).toInt()

                    layoutParams?.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics
                    ).toInt()
                } else {
                    val iconSize = if (i == it.childCount - 1) 34F else 28F

                    layoutParams?.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, iconSize, resources.displayMetrics
                    ).toInt()

                    layoutParams?.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, iconSize, resources.displayMetrics
                    ).toInt()
                }

                icon?.let {
                    icon.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Loads the profile's xsmall avatar into two hidden image views, one with white and one with
     * the primary colour, and each load's callback redraws the tab icons. The URL is null when the
     * profile value is not a Profile.
     */
    private fun refreshProfileIcon() {
        val profile = profileViewModel.profile.value
        val avatarUrl = (profile as? Profile)?.avatar?.xsmall
        imageViewProfileUnselected.loadCircularImage(avatarUrl, 10f, Color.WHITE, R.drawable.ic_avatardarkgrey) {
            handleOnSelectedIcon(bottom_navigation.selectedItemId)
        }

        imageViewProfileSelected.loadCircularImage(avatarUrl, 10f, ContextCompat.getColor(this, R.color.primary)) {
            handleOnSelectedIcon(bottom_navigation.selectedItemId)
        }
    }

    private fun handleOnSelected(navController: NavController, hostFragment: Fragment) {
        val navigatorDestination = navController.currentDestination as FragmentNavigator.Destination
        val destinationName = navigatorDestination.className

        val navFragments = hostFragment.childFragmentManager.fragments
        val navFragmentsIterator = navFragments.asReversed().iterator()

        while (navFragmentsIterator.hasNext()) {
            val fragment = navFragmentsIterator.next()

            if (fragment != null && fragment.javaClass.canonicalName == destinationName && fragment is OnSelectedDelegate) {
                fragment.onSelected()
            }
        }
    }

    /**
     * At most one pet show timer is held: setUpPetShowTimer cancels the previous one, and
     * onDestroy cancels and clears it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Each pet show status emission resizes the icons, refreshes the pet show icon, and schedules
     * a reload at the next boundary: the next show's start while closed, or the current show's end
     * while open. For example, an end time 90,000 ms away fires once after 90 s and reloads the
     * status, and that emission schedules the following boundary. With no boundary date the
     * observer returns without scheduling a new timer.
     */
    fun observe() {
        petShowStatusViewModel.petShowStatusLiveData.observe(this, Observer<PetShowStatus> {
            setupBottomNavIconsSize()
            refreshPetShowIcon(it)

            val hasPetShow = it?.current?.isOpen ?: false

            if (!hasPetShow) {
                if (showAnimation) {
                    // Award chain: a non-null newest award plays the winner animation; a null one
                    // loads the recent winners, and non-null recent winners play the results
                    // animation.
                    awardsViewModel.loadNewestAward()
                }
                val killDate = it?.next?.startAt ?: return@Observer
                val timeLeft = killDate.time - Calendar.getInstance().time.time
                setUpPetShowTimer(timeLeft)
            } else {
                val killDate = it?.current?.endAt ?: return@Observer
                val timeLeft = killDate.time - Calendar.getInstance().time.time
                setUpPetShowTimer(timeLeft)
            }
        })

        profileViewModel.profile.observe(this, Observer {
            when (it) {
                is Profile -> {
                    if (it.avatar != null) {
                        refreshProfileIcon()
                    }
                }
            }
        })

        awardsViewModel.newestAward.observe(this, Observer {
            if (it != null) {
                NavigatorUtils.navigateToPetShowWinnerAnimation(this@MainActivity)
            } else {
                awardsViewModel.loadRecentWinners()
            }
        })

        awardsViewModel.recentWinners.observe(this, Observer {
            if (it != null) {
                NavigatorUtils.navigateToPetShowResultsAnimation(this@MainActivity)
            }
        })

        viewModel.featureFlags.observe(this, Observer {
            // A missing "zoochat" flag counts as disabled, which disconnects SendBird whenever it
            // is open or connecting.
            val isZooChatEnabled = it?.firstOrNull { featureFlag -> featureFlag.feature == "zoochat" }?.isEnabled ?: false

            if (!isZooChatEnabled && (SendBird.getConnectionState() == ConnectionState.OPEN || SendBird.getConnectionState() == ConnectionState.CONNECTING)) {
                SendBirdUtil.disconnectFromSendBird(this.application)
            }
        })

        viewModel.openExplore?.observe(this, Observer {
            if (it == true) {
                goToExplore()
            }
        })
    }

    var openedExplore = false

    /**
     * The interval equals the whole duration and onTick is empty, so only onFinish matters. A
     * boundary already in the past gives a zero or negative duration, and Android's CountDownTimer
     * then calls onFinish right from start(), reloading the status at once.
     */
    private fun setUpPetShowTimer(timeLeft: Long) {

        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(timeLeft, timeLeft) {
            override fun onTick(p0: Long) {}

            override fun onFinish() {
                petShowStatusViewModel.loadPetShowStatus()
            }
        }.start()
    }

    /**
     * shouldAlwaysHideBottomNavBar overrides a request to show the bar; gone() also frees the
     * space the bar takes.
     */
    fun showBottomBar(show: Boolean) {
        if (!show || viewModel.shouldAlwaysHideBottomNavBar) {
            bottom_navigation?.gone()
        } else {
            bottom_navigation?.visible()
        }
    }

    /**
     * Does nothing when the section is already visible; otherwise the previous section is hidden
     * with invisible() and becomes the new currentTab.
     */
    private fun showTab(tab: View) {
        if (!tab.isVisible()) {
            tab.visible()
            currentTab.invisible()
            currentTab = tab
        }
    }

    /**
     * The active tab's stack is popped first, then the feed item is selected, which runs the
     * listener, and the feed stack is returned to feed_dest. The feed data is invalidated and a
     * scroll to the top is posted so the list reloads from its start.
     */
    fun goToFeed() {
        when (NavigatorUtils.currentController) {
            navFeedController -> {
                navFeedController.popBackStack(R.id.feed_dest, false)
            }
            navProfileController -> {
                navProfileController.popBackStack(R.id.main_profile_dest, false)
            }
            navPetShowController -> {
                navPetShowController.popBackStack(R.id.petshow_feed_dest, false)
            }
            navExploreController -> {
                navExploreController.popBackStack(R.id.new_post_dest, true)
            }
        }

        bottom_navigation.selectedItemId = R.id.feed_tab_dest
        navFeedController.popBackStack(R.id.feed_dest, false)

        ViewModelProviders.of(this).get(FeedViewModel::class.java).apply {
            this.invalidateDataSource()
            this.shouldScrollToTop.postValue(true)
        }

        showNavBottom = true
    }

    /**
     * Same sequence for the pet show tab, which then reloads the current standings and the pet
     * show status; the reloaded status also reschedules the boundary timer through the observer.
     */
    fun goToPetshow() {
        when (NavigatorUtils.currentController) {
            navFeedController -> {
                navFeedController.popBackStack(R.id.feed_dest, false)
            }
            navProfileController -> {
                navProfileController.popBackStack(R.id.main_profile_dest, false)
            }
            navPetShowController -> {
                navPetShowController.popBackStack(R.id.petshow_feed_dest, false)
            }
            navExploreController -> {
                navExploreController.popBackStack(R.id.new_post_dest, true)
            }
        }

        bottom_navigation.selectedItemId = R.id.petshow_tab_dest
        navPetShowController.popBackStack(R.id.petshow_feed_dest, false)

        ViewModelProviders.of(this).get(PetShowFeedViewModel::class.java).apply {
            this.invalidateDataSource()
            this.loadCurrentStandings()
        }

        petShowStatusViewModel.loadPetShowStatus()

        showNavBottom = true
    }

    /**
     * Selecting explore runs the listener, which pushes the explore start screen onto an empty
     * stack; the stack is then popped back to search_dest.
     */
    fun goToExplore() {
        bottom_navigation.setSelectedItemId(R.id.explore_tab_dest)
        navExploreController.popBackStack(R.id.search_dest, false)
    }

    /**
     * Identity comparison with the pet show controller, which is meaningful only while the shared
     * controller is kept current.
     */
    fun isPetShowTheCurrentController() = NavigatorUtils.currentController == navPetShowController

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Timber.treeCount() > 0) Timber.d("Activity ON RESULT CALLED")
        // A fragment's own request carries its index above the low 16 bits: FragmentActivity
        // hands that result to the fragment with the request code it asked for.
        super.onActivityResult(requestCode, resultCode, data)
        // An upper part other than zero marks a request made by a fragment, already delivered by
        // super. For example, a code of 0x10005 returns here, while 5 is forwarded to every child
        // fragment of every top-level fragment; an exception from any of them stops the loop and
        // is only logged.
        if (requestCode shr 16 != 0) return
        try {
            supportFragmentManager.run {
                this.fragments.forEach { fragment ->
                    fragment.childFragmentManager.fragments.forEach {
                        it.onActivityResult(requestCode, resultCode, data)
                        if (Timber.treeCount() > 0) Timber.d("Fragment ON RESULT CALLED")
                    }
                }
            }
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) Timber.d("ERROR $e")
        }
    }

    /**
     * The view models are fetched here because this can run before they are first assigned, for
     * instance from the FOLLOW_REQUEST push. Each one is told about the switch, and switchedPet is
     * posted so that other observers react to it.
     */
    fun switchPet(selectedPet: Pet) {
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        userProfileViewModel = ViewModelProviders.of(this).get(UserProfileViewModel::class.java)
        myPetsViewModel = ViewModelProviders.of(this).get(MyPetsViewModel::class.java)
        feedViewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        ptfViewModel = ViewModelProviders.of(this).get(FindFriendsViewModel::class.java)

        profileViewModel.switchPet(selectedPet)
        myPetsViewModel.loadMyPets()
        feedViewModel.switchPet()
        ptfViewModel.invalidateDataSource()

        viewModel.refreshOtherProfile()
        viewModel.switchedPet.postValue(true)
    }

    /**
     * A fragment counts as visible only when it is the last child of the current host; with no
     * host the answer is false.
     */
    fun isFragmentVisible(fragment: Fragment): Boolean {
        return if (currentHost != null) {
            val visibleFragment = currentHost!!.childFragmentManager.fragments.last()
            fragment == visibleFragment
        } else false
    }
}
