/*
 * Shows a pet profile as a three-page tab pager (about, profile, and awards or contact) and picks
 * which profile to load from the fragment arguments, falling back to the user's own. onCreate
 * reads the arguments, builds the adapter, takes the activity-scoped ProfileViewModel and may
 * launch a one-time winner animation; onViewCreated wires the pager and tabs and starts observe().
 * The view model's profile, not-found and network-state streams drive the progress, error and
 * not-found panels, and each loaded profile rebuilds the pages and the custom tab views. A post
 * list child fragment can cover the main container; isListViewSelected records that, and back,
 * reselect, pause and visibility calls are routed either to that list or to the current page.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.tabs.TabLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.MyArrayUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.MyViewPager
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.RefreshAwardsTitleListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import timber.log.Timber

/**
 * Keys of the adapter's fragment map; the keys 0 to 2 double as page indices, while CONTACT is
 * only a key and is shown at page 2 for business profiles.
 */
const val ABOUT = 0
const val PROFILE = 1
const val AWARDS = 2
const val CONTACT = 3

open class ProfileFragment : ZoopixFragment(), OnReselectedDelegate,
    RefreshAwardsTitleListener, MainActivity.OnBackPressedListener {
    /**
     * Each of these is read from the arguments in onCreate; loadProfile uses the first one present
     * to decide which profile to load, and observe() hides the profile toolbar when none was
     * passed.
     */
    private var pet: Pet? = null
    var post: Post? = null
    private var petTag: PetTag? = null
    private var licker: Licker? = null
    private var notification: ZoopixNotification? = null
    private var follower: Follower? = null
    /**
     * fromSearch is passed on with a pet load, fromMostAwarded opens the awards page first, and
     * fromZooChat makes back close the whole activity.
     */
    private var fromSearch = false
    private var fromMostAwarded = false
    private var fromZooChat = false

    /**
     * Activity-scoped here; OtherProfileFragment replaces it with a fragment-scoped one before it
     * loads.
     */
    protected lateinit var viewModel: ProfileViewModel

    /**
     * Null until onCreate; OtherProfileFragment replaces it with its own subclass.
     */
    protected var profilePagerAdapter: ProfilePagerAdapter? = null

    /**
     * Holds one pre-built fragment per key, and getItem returns those same instances on every
     * call, so other methods here can call getItem to reach a page fragment.
     */
    open inner class ProfilePagerAdapter :
        FragmentStatePagerAdapter(childFragmentManager) {
        /**
         * Only three pages exist even though the map has four entries, because page 2 is either
         * awards or contact.
         */
        private val numPages = 3
        protected var fragmentsMap: MutableMap<Int, Fragment> = HashMap()

        init {
            fragmentsMap = mutableMapOf(
                0 to AboutMeFragment.newInstance(),
                1 to UserProfileFragment.newInstance(),
                2 to AwardsFragment.newInstance(),
                3 to ContactFragment.newInstance()
            )
        }

        /**
         * Any position outside 0 to 2 reaches the !! with null and throws; getCount keeps the
         * pager within that range.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> fragmentsMap[0]
                1 -> fragmentsMap[1]
                // Business profiles get the contact fragment here and everyone else gets the
                // awards fragment; while no profile is loaded it defaults to awards.
                2 -> {
                    viewModel.profile.value?.let {
                        if (it.isBusiness) {
                            fragmentsMap[3]
                        } else {
                            fragmentsMap[2]
                        }
                    }?:fragmentsMap[2]
                }
                else -> null
            }!!
        }

        override fun getCount(): Int {
            return numPages
        }

        /**
         * Titles are empty until a profile has loaded. After that, page 1 shows the profile name
         * and pages 0 and 2 show strings chosen by isBusiness; for example, a business profile
         * gets the about-us and contact titles.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return viewModel.profile.value?.let {
                val context = context
                when (position) {
                    0 -> {
                        if (it.isBusiness) {
                            context?.getString(R.string.tab_about_us)
                        } else {
                            context?.getString(R.string.tab_about_me)
                        }
                    }
                    1 -> it.name
                    2 -> {
                        if (it.isBusiness) {
                            context?.getString(R.string.tab_contact)
                        } else {
                            context?.getString(R.string.tab_awards)
                        }
                    }
                    else -> ""
                }
            } ?: ""
        }

        /**
         * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, which
         * is how page 2 switches between awards and contact once the profile arrives.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * True while the post list child fragment covers the main container; ProfilePostListFragment
     * sets it on resume, and doBack clears it.
     */
    var isListViewSelected: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // if we were passed an item, load it
        arguments?.let { arguments ->
            pet = arguments.getParcelable(ARG_PET)
            post = arguments.getParcelable(ARG_POST)
            petTag = arguments.getParcelable(ARG_TAG_PET)
            licker = arguments.getParcelable(ARG_LICKER)
            notification = arguments.getParcelable(ARG_NOTIFICATION)
            follower = arguments.getParcelable(ARG_FOLLOWER)
            fromSearch = arguments.getBoolean(ARG_FROM_SEARCH, false)
            fromMostAwarded = arguments.getBoolean(ARG_FROM_MOST_AWARDED, false)
            fromZooChat = arguments.getBoolean(ARG_FROM_ZOOCHAT, false)
        }
        // Built here so that onViewCreated can attach it; a subclass may replace it after this
        // call.
        profilePagerAdapter = ProfilePagerAdapter()

        activity?.let {
            // Shared with the activity, so other fragments in the same activity see the same
            // loaded profile.
            viewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }

        // Show the winner animation only once per notification
        if (notification != null) {
            // The ids of notifications already shown are kept through UserUtils. An id already in
            // the list does nothing, a new id is added and saved before the animation starts, and
            // when no list has been saved yet a one-element list is saved instead. The animation
            // opens only when the context is an AppCompatActivity.
            context?.also {
                var notificationsRead = UserUtils.getWinnerNotificationsRead(it)
                if (notificationsRead != null) {
                    if (!MyArrayUtils.containsInt(notificationsRead, notification!!.id)) {
                        notificationsRead!!.add(notification!!.id)
                        UserUtils.saveWinnerNotificationsRead(it, notificationsRead)
                        (it as? AppCompatActivity)?.let { activity ->
                            NavigatorUtils.navigateToPetShowWinnerAnimation(
                                activity,
                                notification!!
                            )
                        }
                    }
                } else {
                    UserUtils.saveWinnerNotificationsRead(
                        it,
                        arrayListOf(notification!!.id)
                    )
                    (it as? AppCompatActivity)?.let { activity ->
                        NavigatorUtils.navigateToPetShowWinnerAnimation(
                            activity,
                            notification!!
                        )
                    }
                }
            }

        }

        // OtherProfileFragment loads after swapping in its own view model, so loading here would
        // fill the activity-scoped one.
        if (this !is OtherProfileFragment) {
            loadProfile()
        }
    }

    /**
     * Does nothing when there is no view. With the post list open, it undoes what that list did on
     * resume: the main container is shown again, the posts container is hidden, the flag is
     * cleared and the child back stack is popped, and then onResume() runs again on this fragment.
     */
    override fun doBack() {
        if (view != null) {
            if (isListViewSelected) {
                requireView().findViewById<ConstraintLayout>(R.id.main_profile_container)?.visible()
                requireView().findViewById<ConstraintLayout>(R.id.container_posts)?.gone()
                isListViewSelected = false
                childFragmentManager.popBackStack()
                onResume()
            } else if (fromZooChat) {
                activity?.finish()
            } else {
                super.doBack()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Timber.treeCount() > 0) {
            Timber.d("---- ProfileFragment onViewCreated")
        }


        // The progress stays visible until one of the observers in observe() hides it.
        requireView().findViewById<View>(R.id.progress_container).alpha = 1.0f
        showProgress(true)

        requireView().findViewById<MyViewPager>(R.id.viewpager_profile).adapter =
            profilePagerAdapter
        // The tabs take their titles from getPageTitle, which are empty until the profile loads.
        requireView().findViewById<TabLayout>(R.id.tabs_profile)
            .setupWithViewPager(requireView().findViewById<MyViewPager>(R.id.viewpager_profile))
        // Removing before adding keeps this single listener object from being registered twice on
        // the same tab layout.
        requireView().findViewById<TabLayout>(R.id.tabs_profile)
            .removeOnTabSelectedListener(onTabSelectedListener)
        requireView().findViewById<TabLayout>(R.id.tabs_profile)
            .addOnTabSelectedListener(onTabSelectedListener)

        //go to the profile as a default page
        if (notification != null || fromMostAwarded) {
            //Go to awards if it comes from most awarded or a notification
            requireView().findViewById<MyViewPager>(R.id.viewpager_profile).currentItem = 2
        } else {
            // Page 1 is the profile page; page 2 (awards or contact) is chosen instead when
            // arriving from a notification or from the most-awarded list.
            requireView().findViewById<MyViewPager>(R.id.viewpager_profile).currentItem = 1
        }

        observe()
    }

    /**
     * Forwards the hint to the profile page and to the newest child fragment, which is the post
     * list while that list is open.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        profilePagerAdapter?.getItem(1)?.userVisibleHint = isVisibleToUser
        if (childFragmentManager.fragments.isNotEmpty()) {
            childFragmentManager.fragments.last()?.setUserVisibleHint(isVisibleToUser)
        }

    }

    /**
     * Pauses the current page fragment and the newest child fragment directly, before this
     * fragment's own pause; it needs the view because it reads the pager's current item.
     */
    override fun onPause() {
        profilePagerAdapter?.let { adapter ->
            adapter.getItem(requireView().findViewById<MyViewPager>(R.id.viewpager_profile).currentItem)
                ?.onPause()
        }
        if (childFragmentManager.fragments.isNotEmpty()) {
            childFragmentManager.fragments.last()?.onPause()
        }
        super.onPause()
    }

    /**
     * Sources are tried in the order pet, post, licker, follower and tagged pet, and each ?: moves
     * on when its left side yields null; the user's own profile is loaded when none is set. For a
     * licker, follower or tagged pet, an id equal to the current pet's id loads the own profile:
     * with current pet 42, a licker with id 42 calls loadMyProfile, while one with id 7 calls
     * loadProfileByUsername(username, 7). Without a context the current id is -1.
     */
    protected fun loadProfile() {
        val currentPetId = context?.let { UserUtils.getCurrentPet(it)?.id } ?: -1
        // load info based on the item property
        pet?.let {
            viewModel.loadProfile(it, fromSearch)
        }?:post?.let {
            viewModel.loadProfile(it)
        }?:licker?.let {
            if (currentPetId == it.id) {
                viewModel.loadMyProfile()
            } else {
                viewModel.loadProfileByUsername(it.username, it.id)
            }
        }?: follower?.let {
            if (currentPetId == it.id) {
                viewModel.loadMyProfile()
            } else {
                viewModel.loadProfileByUsername(it.username, it.id)
            }
        }?:petTag?.pet?.let {
            if (currentPetId == it.id) {
                viewModel.loadMyProfile()
            } else {
                viewModel.loadProfileByUsername(it.username, it.id)
            }
        }?:viewModel.loadMyProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Timber.treeCount() > 0) {
            Timber.d("-.-.- user profile fragment onActivityResult")
        }
        // Only a successful add-pet result is handled: the activity switches to the pet that
        // UserUtils now reports as current, when there is one and the host is a MainActivity.
        if (requestCode == AddPetActivity.REQUEST_ADD_PET) {
            if (Timber.treeCount() > 0) {
                Timber.d("-.-.- user profile fragment REQUEST_ADD_PET")
            }
            if (resultCode == Activity.RESULT_OK) {
                if (Timber.treeCount() > 0) {
                    Timber.d("-.-.- user profile fragment RESULT_OK")
                }
                context?.also { context ->
                    val currentPet = UserUtils.getCurrentPet(context)
                    if (currentPet != null) {
                        if (Timber.treeCount() > 0) {
                            Timber.d("-.-.- user profile fragment currentPet: " + currentPet.username)
                        }
                        (activity as? MainActivity)?.switchPet(currentPet)
                    }
                }
            }
        }
    }

    /**
     * Works on the custom view of tab 2, which exists only after observe() has installed it. The
     * title turns primary while tab 2 is selected, and a positive counter is written into the
     * badge and shown, so 3 shows "3"; a counter of zero or less leaves the badge as it is.
     */
    override fun refreshAwardsCounter(counter: Int) {
        context?.apply {
            val tab = requireView().findViewById<TabLayout>(R.id.tabs_profile).getTabAt(2)
            val tabView = tab?.customView

            //  Set the custom color
            if (requireView().findViewById<TabLayout>(R.id.tabs_profile) != null && requireView().findViewById<TabLayout>(R.id.tabs_profile).selectedTabPosition == 2 && tabView != null) {
                tabView.findViewById<TextView>(R.id.txt_title)
                    ?.setTextColor(ContextCompat.getColor(this, R.color.primary))
            }
            if (counter > 0 && tabView != null) {
                tabView.findViewById<TextView>(R.id.txt_award_count)?.apply {
                    text = "$counter"
                    visible()
                }
            }
        }
    }

    /**
     * Sends an analytics content view named after the page, using the same business split as the
     * tab titles; nothing is sent before the profile loads.
     */
    private fun trackContentView(position: Int) {
        viewModel.profile.value?.let { profile ->
            val contentType = when (position) {
                0 -> if (profile.isBusiness) "about us" else "about me"
                1 -> "profile"
                2 -> if (profile.isBusiness) "contact" else "awards"
                else -> "unkown profile content"
            }

            activity?.let { activity ->
                AnalyticsUtils.trackContentView(activity, contentType, "screen")
            }
        }
    }

    /**
     * A selection is tracked and coloured only while resumed, so the page chosen in onViewCreated
     * before resume is neither tracked nor coloured here; unselecting always turns the title
     * black.
     */
    private val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (isResumed) {
                tab?.apply {
                    trackContentView(position)
                    setTabColor(this, R.color.colorAccent)
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            setTabColor(tab, android.R.color.black)
        }


        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    private fun observe() {
        // Any emission, null included, ends the loading state, but only a non-null profile
        // rebuilds the tabs.
        viewModel.profile.observe(viewLifecycleOwner, Observer { profile ->
            showProgress(false)

            profile?.let {
                // This rebuilds the pages, and the linked tab layout recreates its tabs from the
                // adapter titles, losing any custom views, so all three custom tab views are
                // inflated again below on every emission.
                profilePagerAdapter?.notifyDataSetChanged()

                //About me / US
                val customTabProfile = LayoutInflater.from(context).inflate(R.layout.custom_tab, null) as? LinearLayout
                customTabProfile?.let {
                    val tabTextView = it.findViewById<TextView>(R.id.txt_title)
                    // Copies the text the tab got from getPageTitle, so the custom view shows the
                    // same about title.
                    tabTextView?.text = requireView().findViewById<TabLayout>(R.id.tabs_profile)
                        ?.getTabAt(0)?.text
                }
                requireView().findViewById<TabLayout>(R.id.tabs_profile)?.getTabAt(0)
                    ?.customView = customTabProfile

                //Profile
                val customTabAboutMeUs = LayoutInflater.from(context).inflate(R.layout.custom_tab, null) as? LinearLayout
                val name = profile.name
                customTabAboutMeUs?.let {
                    val tabTextView = it.findViewById<TextView>(R.id.txt_title)
                    tabTextView?.text = name
                }
                // A business name may take two lines. Once layout is done, the listener removes
                // itself and, when the title really wraps past one line, shrinks it to the small
                // text size, so the check runs once per inflated view.
                if (profile.isBusiness) {
                    customTabAboutMeUs?.findViewById<TextView>(R.id.txt_title)?.maxLines = 2

                    customTabAboutMeUs?.findViewById<TextView>(R.id.txt_title)?.viewTreeObserver?.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            //this is count only if the layout has finished rendering
                            customTabAboutMeUs?.findViewById<TextView>(R.id.txt_title)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            if(customTabAboutMeUs?.findViewById<TextView>(R.id.txt_title)?.lineCount?:0>1){
                                customTabAboutMeUs?.findViewById<TextView>(R.id.txt_title)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_small))
                            }
                        }
                    })
                }

                requireView().findViewById<TabLayout>(R.id.tabs_profile)?.getTabAt(1)
                    ?.customView = customTabAboutMeUs


                //Contact / Awards
                val customTabAwards =
                    LayoutInflater.from(context).inflate(R.layout.custom_tab, null) as? LinearLayout
                customTabAwards?.let {
                    val tabTextView = it.findViewById<TextView>(R.id.txt_title)
                    tabTextView?.text = requireView().findViewById<TabLayout>(R.id.tabs_profile)
                        ?.getTabAt(2)?.text
                }

                requireView().findViewById<TabLayout>(R.id.tabs_profile)?.getTabAt(2)
                    ?.customView = customTabAwards

                // The listener has not coloured these freshly inflated views, so the currently
                // selected tab's title is coloured primary here.
                context?.also {
                    //  Set the custom color
                    requireView().findViewById<TabLayout>(R.id.tabs_profile)?.getTabAt(
                        requireView().findViewById<TabLayout>(
                            R.id.tabs_profile
                        )?.selectedTabPosition!!
                    )
                        ?.customView?.findViewById<TextView>(R.id.txt_title)?.setTextColor(
                            ContextCompat.getColor(
                                it,
                                R.color.primary
                            )
                        )
                }
                // The visibility hint is recomputed from the activity and passed on to the pages
                // through setUserVisibleHint.
                setUserVisibleHint((activity as? MainActivity)?.isFragmentVisible(this) == true)
            }
        })
        // Null only hides the progress. True swaps the main container for the not-found panel and
        // hands the action bar to the back toolbar with an up button.
        viewModel.profileNotFound.observe(viewLifecycleOwner, Observer<Boolean> {
            showProgress(false)
            if (it != null) {
                if (it) {
                    //Show error
                    requireView().findViewById<ConstraintLayout>(R.id.main_profile_container)
                        ?.gone()
                    requireView().findViewById<LinearLayout>(R.id.profile_not_found)
                        ?.visible()
                    requireView().findViewById<TextView>(R.id.txt_not_found)
                        ?.visible()
                    requireView().findViewById<View>(R.id.network_error)?.gone()

                    //Add toolbar
                    (activity as? AppCompatActivity)?.apply {
                        setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_back))
                        requireView().findViewById<Toolbar>(R.id.toolbar_back)
                            ?.setTitle("")
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    }

                } else {
                    requireView().findViewById<LinearLayout>(R.id.profile_not_found)
                        ?.gone()
                    // While the post list is open, the main container stays hidden. Otherwise it
                    // is shown, with the profile toolbar hidden when no argument named another
                    // profile, and set as the up-enabled action bar when one did.
                    if (!isListViewSelected) {
                        requireView().findViewById<ConstraintLayout>(R.id.main_profile_container)
                            ?.visible()
                        if (pet == null && post == null && petTag == null && licker == null && notification == null && follower == null) {
                            requireView().findViewById<Toolbar>(R.id.toolbar_profile)?.gone()
                        } else {
                            requireView().findViewById<Toolbar>(R.id.toolbar_profile).visible()

                            (activity as? AppCompatActivity)?.setSupportActionBar(
                                requireView().findViewById<Toolbar>(
                                    R.id.toolbar_profile
                                )
                            )
                            requireView().findViewById<Toolbar>(R.id.toolbar_profile)
                                ?.setTitle("")
                            (activity as? AppCompatActivity)?.apply {
                                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                            }

                        }
                    }
                }
            }
        })
        // The error page appears only if no profile has been loaded yet, so a failure after a
        // successful load keeps the profile on screen; its reload button runs loadProfile again
        // with the same arguments. Any other state, or null, hides the error view.
        viewModel.networkStateLiveData.observe(viewLifecycleOwner, Observer { networkState ->
            networkState?.also {
                when (it) {
                    NetworkState.ERROR -> {
                        if (viewModel.profile.value == null) {
                            // Set the error state
                            showProgress(false)
                            requireView().findViewById<View>(R.id.network_error)?.visible()
                            requireView().findViewById<TextView>(R.id.txt_not_found)?.gone()
                            requireView().findViewById<LinearLayout>(R.id.profile_not_found)
                                ?.visible()
                            requireView().findViewById<ConstraintLayout>(R.id.main_profile_container)
                                ?.gone()
                            requireView().findViewById<View>(R.id.network_error)
                                ?.findViewById<LinearLayout>(R.id.page_error_container)
                                ?.let {
                                    it.visible()
                                }
                            requireView().findViewById<View>(R.id.network_error)
                                ?.findViewById<TextView>(R.id.txt_error_message_title)?.text =
                                getString(R.string.page_load_error_title)
                            requireView().findViewById<View>(R.id.network_error)
                                ?.findViewById<TextView>(R.id.txt_error_message)?.text =
                                getString(R.string.page_load_error)
                            requireView().findViewById<View>(R.id.network_error)
                                ?.findViewById<TextView>(R.id.btn_reload_page)
                                ?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        loadProfile()
                                    }
                                })
                        }
                    }
                    else -> {
                        requireView().findViewById<View>(R.id.network_error)?.gone()
                    }
                }
            } ?: run {
                requireView().findViewById<View>(R.id.network_error)?.gone()
            }
        })
    }

    /**
     * color is a colour resource id resolved against the context; nothing happens without a
     * context, a tab or a custom view.
     */
    private fun setTabColor(tab: TabLayout.Tab?, color: Int) {
        context?.also { context ->
            tab?.customView?.findViewById<TextView>(R.id.txt_title)?.setTextColor(
                ContextCompat.getColor(
                    context,
                    color
                )
            )
        }
    }

    /**
     * Selecting tab 1 moves the linked pager to the profile page. With the post list closed, the
     * reselect is forwarded to that page when it implements OnReselectedDelegate; with the list
     * open and a child fragment present, doBack closes the list instead.
     */
    override fun onReselected() {
        requireView().findViewById<TabLayout>(R.id.tabs_profile)?.getTabAt(1)?.select()

        if (!isListViewSelected) {
            (profilePagerAdapter?.getItem(
                requireView().findViewById<MyViewPager>(R.id.viewpager_profile).currentItem
            ) as? OnReselectedDelegate)?.onReselected()
        } else {
            if (childFragmentManager.fragments.isNotEmpty()) {
                doBack()
            }
        }
    }

    override fun getContentName(): String {
        return "main_profile"
    }

    companion object {
        const val TAG = "ProfileFragment"

        /**
         * Argument keys read in onCreate: pet, post, tag pet, licker, notification and follower
         * hold Parcelables, and the three from-flags hold booleans.
         */
        const val ARG_PET = "pet"

        const val ARG_POST = "post"

        const val ARG_TAG_PET = "tag pet"

        const val ARG_LICKER = "licker"

        const val ARG_NOTIFICATION = "notification"

        const val ARG_FOLLOWER = "follower"

        const val ARG_FROM_SEARCH = "fromSearch"

        const val ARG_FROM_MOST_AWARDED = "fromMostAwarded"

        const val ARG_FROM_ZOOCHAT = "fromZooChat"

    }
}
