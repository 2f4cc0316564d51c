/*
 * Shows a pet profile screen with two parts: a header bound from the profile in ProfileViewModel,
 * and a three-column paged grid of that profile's posts from UserProfileViewModel. onCreate builds
 * the grid adapter and gets the view models scoped to the activity, so other screens share the
 * same state. onViewCreated wires the views, then calls observe(). On each non-null profile,
 * observe() runs loadPosts and then bindProfile. Which controls show depends on whether the
 * profile is the current pet from UserUtils, another pet of the same owner, or someone else's pet.
 * Tapping a grid cell moves the parent ProfileFragment into list mode, and onResume and
 * setUserVisibleHint then forward to the child fragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.share
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.MyNestedScrollView
import com.dradavia.zoopix.android.view.NestedScrollLinearLayout
import com.dradavia.zoopix.android.view.NestedScrollToroContainer
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.ShareOptionsBottomDialogFragment
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel

import java.util.Calendar

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.internals.AnkoInternals

import timber.log.Timber

/**
 * Open so a subclass can reuse the screen; bindProfile and refreshSwitchPetButton check for
 * OtherUserProfileFragment to hide controls that only make sense on the user's own profile.
 */
open class UserProfileFragment : ZoopixFragment(), OnReselectedDelegate {

    /**
     * Holds the profile being shown; every comparison with the current pet (menus, buttons, empty
     * states, private handling) reads profile.value from here.
     */
    lateinit var profileViewModel: ProfileViewModel
    /**
     * Supplies the paged posts, their network state and retry; protected so a subclass reads the
     * same instance.
     */
    protected lateinit var userProfileViewModel: UserProfileViewModel

    /**
     * Only used here to reload the chat-enabled flag on pull-to-refresh.
     */
    protected lateinit var mainViewModel: MainViewModel

    /**
     * Holds the owner's pets; its count decides between the switch-pet and add-pet buttons.
     */
    private lateinit var myPetsViewModel: MyPetsViewModel

    /**
     * Created once in onCreate and reused across view recreations; it receives paged lists in
     * observeProfilePosts.
     */
    private lateinit var gridViewAdapter: GridPostListAdapter
    /**
     * Rebuilt in every onViewCreated because a layout manager can belong to only one RecyclerView.
     */
    private lateinit var gridViewManager: GridLayoutManager


    /**
     * Opens the business edit screen for a business pet, and the pet edit screen otherwise; with
     * no current pet it does nothing. It casts the activity to AppCompatActivity, so callers must
     * run while the fragment is attached.
     */
    private var goToEditProfileListener: () -> Unit = {
        (activity as AppCompatActivity).also { activity ->
            val currentPet = UserUtils.getCurrentPet(activity)
            if (currentPet != null) {
                if (currentPet.isBusiness) {
                    NavigatorUtils.navigateToEditBusinessProfile(activity, true)
                } else {
                    NavigatorUtils.navigateToEditPetProfile(activity, true)
                }
            }
        }
    }

    /**
     * Runs before any view exists, so it only builds the adapter and gets view models; all view
     * work waits for onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The retry callback re-runs failed page loads through the view model. A cell tap switches
        // the parent into list mode: it sets isListViewSelected, hides the parent's main
        // container, shows container_posts, and replaces it with a ProfilePostListFragment opened
        // at the tapped position. Adding the transaction to the back stack lets Back return to the
        // grid.
        gridViewAdapter = GridPostListAdapter(
            retry = {
                userProfileViewModel.retry()
            },
            onItemClick = { position ->
                (parentFragment as? ProfileFragment)?.isListViewSelected = true

                val profilePostListFragment =
                    ProfilePostListFragment().apply {
                        // The tapped adapter position travels under the key "ARG POSITION" as
                        // given.
                        arguments = bundleOf(
                            "ARG POSITION" to position
                        )
                    }

                parentFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.main_profile_container)?.gone()
                parentFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.container_posts)?.visible()

                parentFragment?.childFragmentManager?.beginTransaction()
                    ?.replace(R.id.container_posts, profilePostListFragment, "posts")
                    ?.addToBackStack(null)
                    ?.commit()
            }
        )
        // View models come from the activity, so this fragment and its siblings share one instance
        // of each. Every later method reads these lateinit fields, so they must be set here before
        // onViewCreated.
        activity?.also {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
            userProfileViewModel = ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("---- UserProfileFragment onViewCreated")

        // Starts with the other-profile buttons hidden; bindProfile shows them only when the
        // profile is not the current pet.
        requireView().findViewById<LinearLayout>(R.id.other_profile_buttons)?.gone()
        // Shows the parent's main container again unless the parent is in list mode. A missing
        // parent or a null flag makes the comparison false, so nothing changes.
        if ((parentFragment as? ProfileFragment)?.isListViewSelected?.not() == true) {
            parentFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.main_profile_container)?.visible()
        }

        // Pull-to-refresh invalidates the paged source, reloads the profile and chat flag, and
        // reloads the pets. The spinner is stopped by the posts observer when a new list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfileContainer).apply {
            setOnRefreshListener {
                userProfileViewModel.invalidateDataSource()
                profileViewModel.reloadProfile()
                mainViewModel.loadIsChatEnabled()
                loadMyPets()
            }
        }

        // Default switch-profile handler; refreshSwitchPetButton installs the same handler again
        // when the owner has more than one pet.
        requireView().findViewById<LinearLayout>(R.id.btn_switch_profile).setOnClickListener {
            val dialog = SwitchPetDialog()
            dialog.show(fragmentManager, "switchPet Dialog")
            AnalyticsUtils.trackCustomEventSwitchPet("profile")
        }

        // Three columns. The lookup returns the span per position: an item of view type 0 returns
        // 3 and fills a whole row, and any other item returns 1, so three share a row.
        gridViewManager = GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // view type 0 takes the full row
                    return if (gridViewAdapter.getItemViewType(position) == 0) {
                        3
                    } else {
                        1
                    }
                }
            }
        }
        requireView().findViewById<NestedScrollToroContainer>(R.id.profile_posts).also { gridListRecyclerView ->
            gridListRecyclerView.layoutManager = gridViewManager
            gridListRecyclerView.adapter = gridViewAdapter
            // Adds the spacing decoration only when none is present, so calling this again on the
            // same RecyclerView does not stack the gaps.
            if (gridListRecyclerView.itemDecorationCount == 0) {
                gridListRecyclerView.addItemDecoration(
                    SpacesItemDecoration(
                        gridListRecyclerView.resources.getDimensionPixelSize(R.dimen.margin_1),
                        3
                    )
                )
            }
        }

        // Hides the bottom bar before opening the new-post screen. The context is cast to
        // MainActivity, so hosting this fragment in any other activity throws here.
        requireView().findViewById<Button>(R.id.btn_add_photo).setOnClickListener {
            if (activity != null) {
                (context as MainActivity).showBottomBar(false)
                NavigatorUtils.navigateToNewPost(activity as AppCompatActivity)
            }
        }

        // Links the two custom scrolling views: the scroll view gets the header, and the header
        // gets the posts list.
        requireView().findViewById<MyNestedScrollView>(R.id.nested_scroll_view)
            .setHeaderView(requireView().findViewById(R.id.profile_header_container))
        requireView().findViewById<NestedScrollLinearLayout>(R.id.profile_header_container)
            .setContainer(requireView().findViewById(R.id.profile_posts))

        // Drawables are loaded through AppCompatResources so vector resources also resolve on
        // older API levels.
        requireView().findViewById<ImageView>(R.id.img_btn_add_pet).setImageDrawable(
            AppCompatResources.getDrawable((context as AppCompatActivity), R.drawable.ic_followmorepets_withoutcircle)
        )

        requireView().findViewById<ImageView>(R.id.ic_private_account).setImageDrawable(
            AppCompatResources.getDrawable((context as AppCompatActivity), R.drawable.ic_private_account)
        )

        requireView().findViewById<ImageView>(R.id.ic_empty_feed_image).setImageDrawable(
            AppCompatResources.getDrawable((context as AppCompatActivity), R.drawable.welcome_fish_new_user_profile)
        )

        requireView().findViewById<ImageView>(R.id.ic_empty_feed_image_others).setImageDrawable(
            AppCompatResources.getDrawable((context as AppCompatActivity), R.drawable.hithere_fish)
        )


        // Loads the pets only when none are cached yet, so recreating the view does not reload
        // them.
        if (myPetsViewModel.petsLiveData.value.isNullOrEmpty()) loadMyPets()

        // Registered last because the observers write into the views found above.
        observe()
    }

    /**
     * Loads the pets only when the current pet's owner owns the shown profile. If the profile has
     * not loaded yet, its ownerId is null, the comparison fails, and nothing loads.
     */
    private fun loadMyPets() {
        context?.let { context ->
            val currPet = UserUtils.getCurrentPet(context)
            currPet?.ownerId?.let { petUserId ->
                if (petUserId == profileViewModel.profile.value?.ownerId) {
                    Timber.d("---- Load my pets from profile")
                    myPetsViewModel.loadMyPets()
                }
            }
        }
    }

    /**
     * Picks one of three menus. If the profile owner differs from the current pet's owner, the
     * others menu is used. If the owner matches and the profile id equals the current pet's id,
     * the current-pet menu is used. Same owner with a different id gets the other-pet menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val pet = context?.let { UserUtils.getCurrentPet(it) }
        if (profileViewModel.profile.value?.ownerId != pet?.ownerId) {
            activity?.menuInflater?.inflate(R.menu.others_profile_options, menu)

        } else if (profileViewModel.profile.value?.id == pet?.id) {
            activity?.menuInflater?.inflate(R.menu.my_profile_options_current_pet, menu)

        } else {
            activity?.menuInflater?.inflate(R.menu.my_profile_options_other_pet, menu)
        }
    }

    /**
     * Returns true for every item, including those handed to super in the else branch.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            // Opens the share sheet for the shown profile, tagged with the profile as analytics
            // source; with no context or no profile nothing happens.
            R.id.profile_option_share_profile -> {
                context?.also {
                    profileViewModel.profile.value?.also { profile ->
                        ShareOptionsBottomDialogFragment.newInstance(
                            profile,
                            AnalyticsUtils.ShareSource.SourceProfile
                        ).show(fragmentManager, "share dialog")
                    }
                }
            }
            // Shares the app itself, passing the profile id and username along with the share
            // source and type.
            R.id.profile_option_share_zoopix_app -> {
                context?.also {
                    profileViewModel.profile.value?.also { profile ->
                        context?.share("https://petapp.example", AnalyticsUtils.ShareSource.SourceProfile, AnalyticsUtils.ShareType.ShareApp, profile.id, profile.username)
                    }
                }
            }
            R.id.profile_option_help -> showHelp()
            // The owner id may be null when no profile is loaded. After a block completes, the
            // profile is reloaded so the header reflects the new state.
            R.id.profile_option_block_user -> {
                val userId = profileViewModel.profile.value?.ownerId
                ModerationUtils.blockUser(userId, context, {
                    profileViewModel.reloadProfile()
                })
            }
            // Reports the shown user by owner and profile id; with no loaded profile nothing
            // happens.
            R.id.profile_option_report_user -> {
                profileViewModel.profile.value?.also { profile ->
                    ModerationUtils.reportUser(profile.ownerId, profile.id, fragmentManager)
                }
            }
            // Report a problem needs only the activity.
            R.id.profile_option_report_a_problem -> {
                ModerationUtils.reportProblem(activity)
            }
            else -> {
                super.onContextItemSelected(item)
            }
        }
        return true
    }

    /**
     * When the parent is in list mode and this fragment has children, the grid container is
     * hidden, container_posts is shown, and onResume is forwarded to the most recently added
     * child.
     */
    override fun onResume() {
        super.onResume()

        if (isAdded && (parentFragment as? ProfileFragment)?.isListViewSelected == true) {
            if (childFragmentManager.fragments.isNotEmpty()) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfileContainer).gone()
                requireView().findViewById<ConstraintLayout>(R.id.container_posts)?.visible()

                if (childFragmentManager.fragments.isNotEmpty()) {
                    childFragmentManager.fragments.last()?.onResume()
                }

            }
        }
    }

    /**
     * In list mode the visibility hint is forwarded to the last child, so the post list learns
     * when the tab is shown or hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isAdded && (parentFragment as? ProfileFragment)?.isListViewSelected == true) {
            if (childFragmentManager.fragments.isNotEmpty()) {
                childFragmentManager.fragments.last()?.setUserVisibleHint(isVisibleToUser)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_ADD_PET is the request code used when AddPetActivity is started from the add-pet button. On
        // RESULT_OK the current pet is read again and the activity switches to it; any other
        // result is ignored.
        if (requestCode == AddPetActivity.REQUEST_ADD_PET && resultCode == Activity.RESULT_OK) {
            if (context != null) {
                val newPet = UserUtils.getCurrentPet(context!!)
                if (newPet != null) {
                    (activity as? MainActivity)?.switchPet(newPet)
                }
            }
        }
    }

    /**
     * Both observers are tied to the view lifecycle, so they stop when the view is destroyed and
     * are registered again on the next onViewCreated.
     */
    private fun observe() {
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle },
            Observer { newProfile ->
                Timber.d("-.-.- observe() in UserProfileFragment Profile changed: " + newProfile?.username)
                // A null profile or a missing current pet leaves the screen unchanged. Posts start
                // loading before the header is bound, so the request is not delayed by binding.
                if (newProfile != null) {
                    context?.also { context ->
                        val pet = UserUtils.getCurrentPet(context)

                        if (pet != null) {
                            Timber.d("-.-.- observe() current pet: " + newProfile.username)

                            loadPosts(newProfile)

                            Timber.d("-.-.- bind profile: " + newProfile.username)
                            bindProfile(newProfile, pet)
                        }

                    }
                }
            })

        // Only a non-business current pet viewing its own profile updates the switch/add button.
        // For any other profile the pet count is ignored.
        myPetsViewModel.petsLiveData.observe(LifecycleOwner { viewLifecycleOwner.lifecycle },
            Observer { myPets ->
                Timber.d("-.-.- observe() my pets changed")
                context?.also { context ->
                    if (myPets != null) {
                        val currentPet = UserUtils.getCurrentPet(context)
                        if (currentPet != null) {
                            if (!currentPet.isBusiness) {
                                profileViewModel.profile.value?.also { pr ->
                                    Timber.d("-.-.- profile in observe my pets: " + pr.username)
                                    if (pr.id == currentPet.id) {
                                        refreshSwitchPetButton(myPets.size)
                                    }
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Rebuilds the whole header from the profile each time it is called. currentPet decides
     * ownership: the email prompt, the own-versus-other controls and private handling all compare
     * its id or ownerId with the profile.
     */
    private fun bindProfile(profile: Profile, currentPet: Pet?) {
        requireView().findViewById<TextView>(R.id.txt_username).text =
            getString(R.string.at_text, profile.username)

        context?.also { context ->
            ImageUtils.loadAvatarWithThumb(context, profile.avatar, requireView().findViewById<ImageView>(R.id.image_profile))
        }

        // The verified, rescued and memorial badges each toggle between visible and gone on their
        // own flag.
        if (profile.isPetVerified) {
            requireView().findViewById<ImageView>(R.id.img_pet_verified)?.visible()
        } else {
            requireView().findViewById<ImageView>(R.id.img_pet_verified)?.gone()
        }

        if (profile.isPetRescued) {
            requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
        } else {
            requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.gone()
        }

        if (profile.showPetMemorial) {
            requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.visible()
        } else {
            requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.gone()
        }

        // The verify-email prompt appears only when the email is unverified and the profile is
        // exactly the current pet, meaning the same owner and the same id. Any other viewer never
        // sees it.
        if (profile.isEmailVerified) {
            requireView().findViewById<LinearLayout>(R.id.verify_container).gone()
        } else {
            val ownerId = profile.ownerId
            if (currentPet != null && ownerId == currentPet.ownerId && profile.id == currentPet.id) {
                requireView().findViewById<TextView>(R.id.txt_verify).setOnClickListener(PetGuardianEmailClickListener(this, profile))

                requireView().findViewById<LinearLayout>(R.id.verify_container).visible()
            } else {
                requireView().findViewById<LinearLayout>(R.id.verify_container).gone()
            }
        }

        // On a memorial profile both texts use the courgette font. The year range shows only when
        // both dates exist: for example, a birth date in 2010 and a deceased date in 2023 give
        // fromYear 2010 and toYear 2023, which fill the from_to string.
        context?.also {
            if (profile.showPetMemorial) {
                requireView().findViewById<TextView>(R.id.txt_always_remember).also { view ->
                    view.visible()
                    view.typeface = ResourcesCompat.getFont(it, R.font.courgette_regular)
                }
                if (profile.birthDate != null && profile.deceasedDate != null) {
                    requireView().findViewById<TextView>(R.id.txt_from_to).visible()
                    val cal = Calendar.getInstance()
                    cal.time = profile.birthDate
                    val fromYear = cal.get(Calendar.YEAR)
                    cal.time = profile.deceasedDate

                    val toYear = cal.get(Calendar.YEAR)
                    requireView().findViewById<TextView>(R.id.txt_from_to).text = it.getString(R.string.from_to, fromYear, toYear)
                    requireView().findViewById<TextView>(R.id.txt_from_to).typeface = ResourcesCompat.getFont(it, R.font.courgette_regular)
                }

            } else {
                requireView().findViewById<TextView>(R.id.txt_always_remember).gone()
                requireView().findViewById<TextView>(R.id.txt_from_to).gone()
            }
        }

        // Business profiles show businessDescription and other profiles show bio. A blank value
        // hides the whole bio block in the other-profile subclass; on the user's own profile it
        // shows a tappable add-bio prompt instead.
        val bioOrDescription = if (profile.isBusiness) profile.businessDescription else profile.bio
        if (!bioOrDescription.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.txt_bio)?.visible()
            requireView().findViewById<TextView>(R.id.txt_bio)?.text = bioOrDescription
            requireView().findViewById<TextView>(R.id.txt_add_bio)?.gone()
        } else {
            requireView().findViewById<TextView>(R.id.txt_bio).gone()
            if (this is OtherUserProfileFragment) {
                requireView().findViewById<RelativeLayout>(R.id.bio_container)?.gone()
            } else {
                requireView().findViewById<TextView>(R.id.txt_add_bio)?.visible()
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Guard before the listener, which casts the activity to
                        // AppCompatActivity.
                        if (context is AppCompatActivity) {
                            goToEditProfileListener.invoke()
                        }
                    }
                }
                val text = if (profile.isBusiness) {
                    resources.getString(R.string.add_a_short_description)
                } else {
                    resources.getString(R.string.add_a_short_bio)
                }
                val spannable = SpannableString(text)
                // The span covers the whole prompt, from 0 to text.length, so a tap anywhere on it
                // opens the edit screen.
                spannable.setSpan(clickableSpan, 0, text.length, 0)

                requireView().findViewById<TextView>(R.id.txt_add_bio)?.apply {
                    // LinkMovementMethod is what routes taps to the ClickableSpan; without it the
                    // span is not clickable.
                    setText(spannable, TextView.BufferType.SPANNABLE)
                    movementMethod = LinkMovementMethod()
                }
            }
        }

        val website = profile.website
        // The span covers the full website string, and LinkMovementMethod makes it tappable. An
        // empty or null website hides the field.
        if (!website.isNullOrEmpty()) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // A stored website string without a scheme is opened as http.
                    val uri = Uri.parse(website).let { if (it.scheme.isNullOrEmpty()) Uri.parse("http://$website") else it }
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
            val spannable = SpannableString(website)
            spannable.setSpan(clickableSpan, 0, website.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.txt_website_url)?.apply {
                setText(spannable, TextView.BufferType.SPANNABLE)
                movementMethod = LinkMovementMethod()
            }
            requireView().findViewById<TextView>(R.id.txt_website_url)?.visible()
        } else {
            requireView().findViewById<TextView>(R.id.txt_website_url)?.gone()
        }

        // Counts are formatted by NumberFormatter before display.
        requireView().findViewById<TextView>(R.id.txt_followers_number).text =
            NumberFormatter.formatFollowCount(profile.followersCount)
        requireView().findViewById<TextView>(R.id.txt_following_number).text =
            NumberFormatter.formatFollowCount(profile.followingsCount)

        // Both listeners are rebuilt on every bind, so the unfollow action always holds the latest
        // profile.
        followListener = FollowClickAction(this)

        unfollowListener = UnfollowClickAction(this, profile)

        Timber.d("---- profile.followingStatus: " + profile.followingStatus)

        // "FOLLOW_ACCEPTED" and "FOLLOW_PENDING" both get the unfollow listener and differ only in
        // icon, color and label. Any other status, including null, gets the follow listener. Each
        // branch mirrors the status onto the parent's post; the default branch sets it to null.
        when {
            profile.followingStatus == "FOLLOW_ACCEPTED" -> {
                context?.also { context ->
                    requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_accentmark_circle))
                    requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
                    requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, R.color.primary))
                    requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.following)

                    (parentFragment as? ProfileFragment)?.post?.followingStatus = "FOLLOW_ACCEPTED"
                }
            }
            profile.followingStatus == "FOLLOW_PENDING" -> {
                context?.also { context ->
                    requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_setings_requested_invited))
                    requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
                    requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
                    requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.following_requested)

                    (parentFragment as? ProfileFragment)?.post?.followingStatus = "FOLLOW_PENDING"
                }
            }
            else -> {
                context?.also { context ->
                    requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_add))
                    requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(followListener)
                    requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, R.color.primary))
                    requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.follow)

                    (parentFragment as? ProfileFragment)?.post?.followingStatus = null
                }
            }
        }

        // If currentPet is null, currentPet?.id is null, so a profile with a non-null id takes the
        // other-profile branch.
        when (profile.id) {
            currentPet?.id -> {


                requireView().findViewById<LinearLayout>(R.id.btn_settings)?.visible()
                requireView().findViewById<LinearLayout>(R.id.btn_profile_options)?.invisible()
                requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                // A business pet also hides the switch-profile button on its own profile.
                if (profile.isBusiness) {
                    requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.invisible()
                }

                requireView().findViewById<LinearLayout>(R.id.btn_settings)?.setOnClickListener {
                    NavigatorUtils.navigateToSettings((activity as AppCompatActivity))
                }

                // On the user's own profile, tapping the avatar opens the edit screen.
                requireView().findViewById<ImageView>(R.id.image_profile)?.setOnClickListener {
                    goToEditProfileListener.invoke()
                }
            }

            else -> {
                requireView().findViewById<LinearLayout>(R.id.btn_settings)?.invisible()
                requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.invisible()
                requireView().findViewById<LinearLayout>(R.id.other_profile_buttons)?.visible()
                requireView().findViewById<LinearLayout>(R.id.btn_profile_options)?.visible()
                requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()


               // Registering for a context menu and calling showContextMenu on click lets a plain
               // tap, not only a long press, open the menu built in onCreateContextMenu.
               registerForContextMenu(requireView().findViewById<LinearLayout>(R.id.btn_profile_options))
                requireView().findViewById<LinearLayout>(R.id.btn_profile_options)?.setOnClickListener {
                    it.showContextMenu()
                }
                // Other users cannot add photos to this profile.
                requireView().findViewById<Button>(R.id.btn_add_photo).gone()
            }
        }

        // These handlers must be set before the private check below, because handlePrivateAccount
        // replaces them with empty ones.
        requireView().findViewById<LinearLayout>(R.id.linear_followers)?.setOnClickListener {
            NavigatorUtils.navigateToFollowers((context as AppCompatActivity), profile.ownerId, profile.id)
        }
        requireView().findViewById<LinearLayout>(R.id.linear_following)?.setOnClickListener {
            NavigatorUtils.navigateToFollowing((context as AppCompatActivity), profile.ownerId, profile.id)
        }

        // A private profile not followed with accepted status switches to the private view unless
        // the viewer owns it. For example, a pending follow on another owner's private pet shows
        // the private panel, while the owner's own private pet still shows its posts.
        if (profile.followingStatus != "FOLLOW_ACCEPTED") {
            if (profile.isPetPrivate) {
                val profileOwnerId = profile.ownerId
                if (currentPet == null || profileOwnerId != currentPet.ownerId) {
                    handlePrivateAccount()
                }
            }
        }

        // The subclass hides the add-pet, switch-pet and edit-icon controls. It also hides the
        // follow button when the profile is the current pet itself.
        if (this is OtherUserProfileFragment) {
            Timber.d(",,,, is OtherUserProfileFragment")
            requireView().findViewById<LinearLayout>(R.id.btn_add_pet)?.invisible()
            requireView().findViewById<ImageButton>(R.id.btn_switch_pet)?.invisible()
            requireView().findViewById<ImageView>(R.id.img_edit_profile)?.gone()

            val profileId = profile.id
            if (currentPet != null && profileId == currentPet.id) {
                requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
            }
        } else {
            // On the user's own profile, the edit icon prompts for a picture only when no large
            // avatar exists.
            if (profile.avatar?.large == null) {
                requireView().findViewById<ImageView>(R.id.img_edit_profile)?.visible()
            } else {
                requireView().findViewById<ImageView>(R.id.img_edit_profile)?.gone()
            }
        }
    }

    /**
     * Requests posts for this profile and then observes the result; observe() calls it on every
     * profile change.
     */
    private fun loadPosts(profile: Profile) {
            userProfileViewModel.loadPosts(profile)
            observeProfilePosts()
    }

    /**
     * Every new list stops the refresh spinner. A non-empty list is shown only when its first
     * post's posterPetId matches the shown profile's id, so a list left over from an earlier
     * profile is not drawn. An empty list is handled by network state: null does nothing, ERROR
     * goes to private handling, and any other state shows an empty panel.
     */
    private fun observeProfilePosts() {
        userProfileViewModel.postsLiveData.observe(
            viewLifecycleOwner,
            Observer<PagedList<Post>> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfileContainer)?.isRefreshing = false
                if (it != null) {
                    if (it.size > 0) {
                        if (it[0]?.posterPetId == profileViewModel.profile.value?.id) {
                            gridViewAdapter.submitList(it)
                            requireView().findViewById<NestedScrollToroContainer>(R.id.profile_posts)
                                ?.visible()
                            requireView().findViewById<LinearLayout>(R.id.profile_empty_list)?.gone()
                            requireView().findViewById<LinearLayout>(R.id.others_profile_empty_list)
                                ?.gone()
                        }
                    } else {
                        // For example, an empty list with state ERROR on a private profile shows
                        // the private panel, while an empty list with a non-error state hides the
                        // grid and picks an empty message below.
                        if (userProfileViewModel.networkStateLiveData?.value != null) {
                            if (userProfileViewModel.networkStateLiveData?.value == NetworkState.ERROR) {
                                if (profileViewModel.profile.value != null && profileViewModel.profile.value?.isPetPrivate == true) {
                                    handlePrivateAccount()
                                }
                            } else {
                                requireView().findViewById<NestedScrollToroContainer>(R.id.profile_posts)
                                    ?.gone()
                                requireView().findViewById<LinearLayout>(R.id.profile_private)?.gone()

                                // Another pet's empty profile gets the others panel. The current
                                // pet's own empty profile clears the grid and shows the
                                // introduce-yourself prompt, with its text chosen by business or
                                // not.
                                if (profileViewModel.profile.value?.id != (context as AppCompatActivity).let { activity ->
                                        UserUtils.getCurrentPet(activity)?.id
                                    }) {
                                    requireView().findViewById<LinearLayout>(R.id.others_profile_empty_list)
                                        ?.visible()
                                    requireView().findViewById<LinearLayout>(R.id.profile_empty_list)
                                        ?.gone()
                                } else {
                                    gridViewAdapter.submitList(null)
                                    requireView().findViewById<LinearLayout>(R.id.profile_empty_list)
                                        ?.visible()

                                    if (profileViewModel.profile.value?.isBusiness == true) {
                                        requireView().findViewById<TextView>(R.id.txt_introduce_yourself).text =  getString(R.string.and_introduce_your_business)
                                    } else {
                                        requireView().findViewById<TextView>(R.id.txt_introduce_yourself).text =  getString(R.string.and_introduce_yourself)
                                    }

                                    requireView().findViewById<LinearLayout>(R.id.others_profile_empty_list)
                                        ?.gone()
                                }
                            }
                        }
                    }
                }

            })

        // Every network state goes to the adapter. ERROR on a private profile also switches to the
        // private panel, whether or not any list has arrived yet.
        userProfileViewModel.networkStateLiveData?.observe(
            viewLifecycleOwner,
            Observer<NetworkState> {
                gridViewAdapter.setNetworkState(it)
                if (it == NetworkState.ERROR) {
                    if (profileViewModel.profile.value != null && profileViewModel.profile.value?.isPetPrivate == true) {
                        handlePrivateAccount()
                    }
                }
            })
    }

    /**
     * Shows the private panel and hides the grid and both empty panels. Both list handlers are
     * replaced with no-ops, so after this call the counts can no longer be tapped.
     */
    private fun handlePrivateAccount() {
        requireView().findViewById<LinearLayout>(R.id.profile_private)?.visible()

        requireView().findViewById<LinearLayout>(R.id.profile_empty_list)?.gone()
        requireView().findViewById<LinearLayout>(R.id.others_profile_empty_list)?.gone()
        requireView().findViewById<NestedScrollToroContainer>(R.id.profile_posts)?.gone()

        // followers and following lists are not reachable on a private account
        requireView().findViewById<LinearLayout>(R.id.linear_following)?.setOnClickListener { }

        requireView().findViewById<LinearLayout>(R.id.linear_followers)?.setOnClickListener { }
    }

    /**
     * More than one pet shows the switch button; zero or one shows add pet. For example, with one
     * pet, add pet starts AddPetActivity with request code REQUEST_ADD_PET.
     */
    private fun refreshSwitchPetButton(myPetsCount: Int) {
        // The subclass never changes these buttons; on the user's own profile the count alone
        // decides which one shows.
        if (this !is OtherUserProfileFragment) {
            if (myPetsCount > 1) {
                requireView().findViewById<LinearLayout>(R.id.btn_add_pet)?.invisible()
                requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.visible()

                requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.setOnClickListener {
                    val dialog = SwitchPetDialog()
                    dialog.show(fragmentManager, "switchPet Dialog")
                    AnalyticsUtils.trackCustomEventSwitchPet("profile")
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.invisible()
                requireView().findViewById<LinearLayout>(R.id.btn_add_pet)?.visible()

                // The intent carries AddPetOrigin.AddPet's name as the addPetOrigin extra, and the
                // result comes back under REQUEST_ADD_PET.
                requireView().findViewById<LinearLayout>(R.id.btn_add_pet)?.setOnClickListener {
                    activity?.also { activity ->
                        activity.startActivityForResult(
                            AnkoInternals.createIntent(activity, AddPetActivity::class.java, arrayOf("addPetOrigin" to AddPetOrigin.AddPet.name)),
                            AddPetActivity.REQUEST_ADD_PET
                        )
                    }
                }
            }
        }
    }

    /**
     * Tapping the tab again scrolls the grid and the outer scroll view back to the top.
     */
    override fun onReselected() {
        requireView().findViewById<NestedScrollToroContainer>(R.id.profile_posts)
            ?.betterSmoothScrollToPosition(0)

        requireView().findViewById<MyNestedScrollView>(R.id.nested_scroll_view)
            ?.smoothScrollTo(0, 0)
    }

    override fun getContentName(): String {
        return "profile"
    }

    /**
     * Returns false for this screen.
     */
    override fun getShouldTrackContentViewOnResume(): Boolean {
        return false
    }

    /**
     * Assigned in bindProfile before any use. Reading either field before the first profile
     * binding throws UninitializedPropertyAccessException.
     */
    private lateinit var followListener: (View)->Unit

    private lateinit var unfollowListener: (View)->Unit

    /**
     * Builds the fragment with no arguments; everything it shows comes from the activity-scoped
     * view models.
     */
    companion object {
        fun newInstance(): UserProfileFragment =
            UserProfileFragment()
    }
}
