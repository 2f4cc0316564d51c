/*
 * Moves the app between the screens of a Jetpack Navigation graph through one shared
 * NavController, held in currentController, which must be set before any call here has an effect.
 * Each public method picks a destination id or a generated NavDirections, packs arguments into a
 * Bundle under string keys that the target screen reads by exact spelling, and picks a NavOptions
 * animation from one of four private builders. Calls then go through private navigate overloads
 * that behave differently: the four-argument id version hides the keyboard and logs and swallows
 * navigation exceptions, the NavDirections version hides the keyboard but does not catch, and the
 * shorter id versions go straight to the controller. The activity parameter serves as a null gate
 * and as the receiver for hideKeyboard. When either the activity or the controller is null,
 * nothing happens.
 */
package com.dradavia.zoopix.android.util

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.navOptions
import androidx.navigation.fragment.FragmentNavigator
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionId.*
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.fragment.EditPostFragment
import com.dradavia.zoopix.android.view.fragment.petshow.PetShowHistoryFragment
import com.dradavia.zoopix.android.view.fragment.petshow.PetShowWinnersAnimationFragment
import com.dradavia.zoopix.android.view.fragment.settings.MainSettingsFragmentDirections
import com.dradavia.zoopix.android.view.fragment.settings.SettingsAccountInfoFragmentDirections
import com.dradavia.zoopix.android.view.fragment.settings.SettingsManageFriendsAndFollowersFragmentDirections
import com.dradavia.zoopix.android.view.fragment.settings.SettingsProfileFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.ConfirmAccountFragment
import com.dradavia.zoopix.android.view.fragment.signup.CreateBusinessAboutFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.CreateBusinessProfileFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.CreatePetProfileFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.LoginWithEmailFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.MainLoginFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.MainSignUpFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.SignUpWithEmailFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.TellUsAboutYouFragmentDirections
import com.dradavia.zoopix.android.view.fragment.signup.WhyLoveZooPixFragmentDirections
import org.jetbrains.anko.bundleOf
import timber.log.Timber

/**
 * A Kotlin object, so the process has a single instance and a single currentController shared by
 * every caller.
 */
object NavigatorUtils {

    /**
     * Nothing here fetches a controller from the activity that is passed in, so the owner of the
     * nav host has to assign this. While it is null, every navigation call does nothing and gives
     * no error.
     */
    @get:JvmName("currentControllerValue") @set:JvmName("currentControllerValue")
    var currentController: NavController? = null

    /*
        Callers use both the property and the Java-style getCurrentController()/setCurrentController(); the property's JVM accessor
        is renamed so the function can take the Java name.
     */
    fun getCurrentController() = currentController
    /**
     * Passing null detaches the helper, so later navigation calls do nothing until a controller is
     * set again.
     */
    fun setCurrentController(currentController: NavController?) {
        this.currentController = currentController
    }

    /**
     * Pops one level through the shared controller. The Boolean result of navigateUp is ignored,
     * and no activity is needed, so this runs even where the navigate helpers would stop on a null
     * activity.
     */
    fun navigateUp() {
        currentController?.navigateUp()
    }

    /**
     * Base id variant that the two- and three-argument shorthands delegate to. Unlike the
     * four-argument overload, it neither hides the keyboard nor catches errors, so an id the
     * controller cannot resolve from its current destination throws to the caller.
     */
    private fun navigate(
        context: AppCompatActivity?,
        @IdRes resId: Int,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: FragmentNavigator.Extras?
    ) {
        // The activity is only checked for null here. The controller comes from the shared field,
        // not from this activity.
        context?.apply {
            currentController?.navigate(resId, args, navOptions, navigatorExtras)
        }
    }

    /**
     * Variant used by most public methods. It hides the keyboard, then navigates without extras.
     * Any exception from the controller is caught, for example an id that is neither an action of
     * the current destination nor a destination in the graph, so a bad id leaves the current
     * screen showing instead of crashing the app.
     */
    private fun navigate(
        context: AppCompatActivity?,
        @IdRes resId: Int,
        args: Bundle?,
        navOptions: NavOptions?
    ) {
        context?.apply {
            // Runs before navigating, so the keyboard is dismissed even when the navigation that
            // follows fails.
            hideKeyboard()
            try {
                currentController?.navigate(resId, args, navOptions, null)
            } catch (ex: Exception) {
                // Logs only when at least one Timber tree is planted. With no tree planted, a
                // failed navigation leaves no trace at all.
                if (Timber.treeCount() > 0) {
                    Timber.e(ex, "Attempted to navigate to an unknown destination: ${ex.message}")
                }
            }
        }
    }

    /**
     * Generated NavDirections carry both the action id and its arguments. An action belongs to a
     * source screen, so this succeeds only while that screen is the current destination. Nothing
     * is caught here, so a mismatch throws to the caller.
     */
    private fun navigate(
        context: AppCompatActivity?,
        navDirections: NavDirections,
        navOptions: NavOptions?
    ) {
        context?.apply {
            hideKeyboard()
            currentController?.navigate(navDirections, navOptions)
        }
    }

    /**
     * Shorthand with arguments but no animation, keyboard handling or exception guard.
     */
    private fun navigate(context: AppCompatActivity?, @IdRes resId: Int, args: Bundle?) {
        navigate(context, resId, args, null, null)
    }

    /**
     * Shorthand with no arguments and no animation. Like the overload above, it reaches the
     * unguarded base variant.
     */
    private fun navigate(context: AppCompatActivity?, @IdRes resId: Int) {
        navigate(context, resId, null, null, null)
    }

    /**
     * Horizontal push: the new screen slides in from the right while the old one slides out to the
     * left, and popping reverses both directions. A new NavOptions is built on every call.
     */
    private fun getSlideTransition(): NavOptions {
        return navOptions {
            anim {
                enter = R.anim.slide_in_right
                exit = R.anim.slide_out_left
                popEnter = R.anim.slide_in_left
                popExit = R.anim.slide_out_right
            }
        }
    }

    /**
     * The same fade resources are used for push and pop, so going back looks the same as going
     * forward.
     */
    private fun getFadeTransition(): NavOptions {
        return navOptions {
            anim {
                enter = R.anim.abc_fade_in
                exit = R.anim.abc_fade_out
                popEnter = R.anim.abc_fade_in
                popExit = R.anim.abc_fade_out
            }
        }
    }

    /**
     * Only enter and exit are set. The push slides like getSlideTransition, but popping back gets
     * no custom animation instead of a reversed slide.
     */
    private fun getSlideInTransition(): NavOptions {
        return navOptions {
            anim {
                enter = R.anim.slide_in_right
                exit = R.anim.slide_out_left
            }
        }
    }

    /**
     * Vertical counterpart of getSlideTransition, built from the top and bottom slide resources.
     * The pop animations use the opposite pair from enter and exit.
     */
    private fun getSlideTransitionUp(): NavOptions {
        return navOptions {
            anim {
                enter = R.anim.slide_in_top
                exit = R.anim.slide_out_bottom
                popEnter = R.anim.slide_in_bottom
                popExit = R.anim.slide_out_top
            }
        }
    }

    fun navigateToNotifications(context: AppCompatActivity?) {
        navigate(context, R.id.notifications_dest, null, getSlideTransition())
    }

    fun navigateToExplore(context: AppCompatActivity?) {
        navigate(context, R.id.search_dest, null, getFadeTransition())
    }

    /**
     * Both keys are always written, and hashTag may be null. The flag key is spelled fromPetshow
     * with a lower-case s, and the receiving screen has to read that exact string.
     */
    fun navigateToNewPost(
        context: AppCompatActivity?,
        fromPetShow: Boolean = false,
        hashTag: String? = null
    ) {
        navigate(
            context, R.id.new_post_dest, bundleOf(
                "fromPetshow" to fromPetShow,
                "hashtag" to hashTag
            ), getFadeTransition()
        )
    }

    /**
     * Sends only the hash string. The Post overload below targets the same destination but fills
     * different keys, so the two calls hand over different argument sets.
     */
    fun navigateToPostDetail(context: AppCompatActivity?, hash: String) {
        navigate(context, R.id.post_detail_dest, bundleOf("hash" to hash), getFadeTransition())
    }

    /**
     * titleId and messageId travel as raw int resource ids, not as resolved text. fromDeepLink
     * defaults to false.
     */
    fun navigateToNotFound(
        context: AppCompatActivity?,
        @StringRes titleId: Int,
        @StringRes messageId: Int,
        fromDeepLink: Boolean = false
    ) {
        navigate(
            context,
            R.id.not_found_dest,
            bundleOf("title" to titleId, "message" to messageId, "fromDeepLink" to fromDeepLink),
            getFadeTransition()
        )
    }

    /**
     * Both origin flags are always written and default to false. The whole Post object goes under
     * the key post.
     */
    fun navigateToPostDetail(
        context: AppCompatActivity?,
        post: Post,
        fromSearch: Boolean = false,
        fromNotifications: Boolean = false
    ) {
        navigate(
            context,
            R.id.post_detail_dest,
            bundleOf(
                "post" to post,
                "fromSearch" to fromSearch,
                "fromNotifications" to fromNotifications
            ),
            getFadeTransition()
        )
    }

    /**
     * A pet show hash is routed to a separate dispatcher destination, not straight to
     * petshow_post_detail_dest, which takes a Post object.
     */
    fun navigateToPetShowPostDetailDispatcher(context: AppCompatActivity?, hash: String) {
        navigate(
            context,
            R.id.petshow_post_detail_dispatcher_dest,
            bundleOf("hash" to hash),
            getFadeTransition()
        )
    }

    /**
     * For deep-link entries the NavOptions are null, so the screen appears with no custom
     * animation; otherwise it slides in. For example, fromDeepLink true gives null options, and
     * false gives getSlideTransition. shouldLoadPost is only forwarded in the bundle.
     */
    fun navigateToPetShowPostDetail(
        context: AppCompatActivity?,
        post: Post,
        fromDeepLink: Boolean = false,
        shouldLoadPost: Boolean = false
    ) {
        navigate(
            context,
            R.id.petshow_post_detail_dest,
            bundleOf(
                "post" to post,
                "fromDeepLink" to fromDeepLink,
                "shouldLoadPost" to shouldLoadPost
            ),
            if (fromDeepLink) null else getSlideTransition()
        )
    }

    /**
     * Uses the same argument keys and the same deep-link animation rule as
     * navigateToPetShowPostDetail, aimed at the history destination.
     */
    fun navigateToPetShowHistoryPostDetail(
        context: AppCompatActivity?,
        post: Post,
        fromDeepLink: Boolean = false,
        shouldLoadPost: Boolean = false
    ) {
        navigate(
            context,
            R.id.petshow_history_post_detail_dest,
            bundleOf(
                "post" to post,
                "fromDeepLink" to fromDeepLink,
                "shouldLoadPost" to shouldLoadPost
            ),
            if (fromDeepLink) null else getSlideTransition()
        )
    }

    /**
     * Goes through the two-argument shorthand, so the keyboard is left as it is and no animation
     * is applied.
     */
    fun navigateToSearchText(context: AppCompatActivity?) {
        navigate(context, R.id.search_text_dest)
    }

    /**
     * Calls the controller directly instead of a private helper. The keyboard is not hidden, and
     * an exception from navigate is not caught here.
     */
    fun navigateToSettings(context: AppCompatActivity?) {
        context?.apply {
            currentController?.navigate(
                R.id.main_settings_dest,
                null,
                getFadeTransition()
            )
        }
    }

    /**
     * Slides in with no reverse animation on pop, the same as video review and forgot password.
     */
    fun navigateToFilters(context: AppCompatActivity?) {
        navigate(context, R.id.filters_dest, null, getSlideInTransition())
    }

    fun navigateToEditPhoto(context: AppCompatActivity?) {
        navigate(context, R.id.edit_photo_dest, null, getSlideTransition())
    }

    fun navigateToPublish(context: AppCompatActivity?) {
        navigate(context, R.id.publish_dest, null, getSlideTransition())
    }

    fun navigateToVideoReview(context: AppCompatActivity?) {
        navigate(context, R.id.video_review_dest, null, getSlideInTransition())
    }

    fun navigateToHashtagPosts(context: AppCompatActivity?, hashtag: String) {
        navigate(
            context,
            R.id.hash_tag_posts_dest,
            bundleOf("hashtag" to hashtag),
            getSlideTransition()
        )
    }

    /**
     * Maps a settings option to its screen. The two guardian options go to destination ids through
     * the helpers below. Every other option becomes a generated NavDirections action.
     */
    fun navigateToSetting(context: AppCompatActivity?, settingId: SettingsOptionId) {
        context?.apply {
            when (settingId) {
                SettingsOptionIdEditHumanName -> navigateToEditPetGuardian(context)
                SettingsOptionIdEditHumanEmail -> navigateToEditPetGuardianEmail(context)

                else -> {
                    // Actions are grouped by the settings screen that declares them: main
                    // settings, manage friends and followers, profile, and account info. An action
                    // resolves only while its owning screen is current, so an option has to be
                    // requested from the screen it is listed under.
                    val direction = when (settingId) {
                        SettingsOptionIdZoopixPromise ->
                            MainSettingsFragmentDirections.actionSettingsToSettingsZoopixPromise()
                        SettingsOptionIdManageFriendsAndFollowers ->
                            MainSettingsFragmentDirections.actionSettingsToSettingManageFriendsAndFollowers()
                        SettingsOptionIdManageYourProfile ->
                            MainSettingsFragmentDirections.actionSettingsToSettingsYourProfile()
                        SettingsOptionIdSettingsAndAccountInfo ->
                            MainSettingsFragmentDirections.actionSettingsToSettingsAccountInfo()
                        SettingsOptionIdHelpCenter ->
                            MainSettingsFragmentDirections.actionSettingsToSettingsHelpCenter()
                        SettingsOptionIdLegal ->
                            MainSettingsFragmentDirections.actionSettingsToSettingsLegal()

                        SettingsOptionIdManageFriends ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsManageFriends()
                        SettingsOptionIdFollowRequests ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsFollowRequests()
                        SettingsOptionIdFollowFacebookFriends ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsFollowFacebookFriends()
                        SettingsOptionIdFollowContacts ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsFollowContacts()
                        SettingsOptionIdInviteContacts ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsInviteContacts()
                        SettingsOptionIdBlockedUsers ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsBlockedUsers()
                        SettingsOptionIdPetsToFollow ->
                            SettingsManageFriendsAndFollowersFragmentDirections.actionSettingsToSettingsPetsToFollow()


                        SettingsOptionIdEditPetProfile ->
                            SettingsProfileFragmentDirections.actionSettingsToSettingsEditPetProfile()
                        SettingsOptionIdEditBusinessProfile ->
                            SettingsProfileFragmentDirections.actionSettingsToSettingsEditBusinessProfile()
                        SettingsOptionIdEditAboutMe ->
                            SettingsProfileFragmentDirections.actionSettingsToSettingsEditAboutMe()
                        SettingsOptionIdEditAboutUs ->
                            SettingsProfileFragmentDirections.actionSettingsToSettingsEditAboutUs()
                        SettingsOptionIdDeletePet ->
                            SettingsProfileFragmentDirections.actionSettingsToSettingsDeletePet()

                        SettingsOptionIdChangePassword ->
                            SettingsAccountInfoFragmentDirections.actionSettingsToSettingsChangePassword()
                        SettingsOptionIdNotifications ->
                            SettingsAccountInfoFragmentDirections.actionSettingsToSettingsNotifications()
                        SettingsOptionIdDeleteAccount ->
                            SettingsAccountInfoFragmentDirections.actionSettingsToSettingsDeleteAccount()
                        else -> null
                    }

                    // Options with no mapping leave direction null, and then nothing happens. The
                    // controller is called directly here, without hiding the keyboard or catching
                    // a failed lookup.
                    direction?.let {
                        currentController?.navigate(direction, getSlideTransition())
                    }
                }
            }
        }
    }

    /**
     * Both categories are optional and are stored as null when absent. These snake_case keys
     * differ from the camelCase keys used elsewhere. No NavOptions are passed and the keyboard is
     * not hidden.
     */
    fun navigateToExploreFilter(
        context: AppCompatActivity?,
        searchFilter: SearchCategory2? = null,
        parentCategory: SearchCategory2? = null
    ) {
        context?.apply {
            val args = bundleOf(
                "search_category" to searchFilter,
                "parent_search_category" to parentCategory
            )
            currentController?.navigate(R.id.explore_filter_dest, args)
        }
    }

    /**
     * Two-argument shorthand, so it has no animation, no keyboard handling and no exception guard.
     */
    fun navigateToPetsToFollow(context: AppCompatActivity?) {
        navigate(context, R.id.settings_pets_to_follow_dest)
    }

    /**
     * The three lickers overloads share one destination and add keys step by step. This one sends
     * petId, postId and userId, the next adds commentId, and the last also adds fromPetShow. A key
     * that is left out is absent from the bundle, not set to a default value.
     */
    fun navigateToLickers(context: AppCompatActivity?, userId: Int, petId: Int, postId: Int) {
        navigate(
            context, R.id.lickers_dest, bundleOf(
                "petId" to petId,
                "postId" to postId,
                "userId" to userId
            ), getSlideTransition()
        )
    }

    fun navigateToLickers(
        context: AppCompatActivity?,
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int
    ) {
        navigate(
            context, R.id.lickers_dest, bundleOf(
                "petId" to petId,
                "postId" to postId,
                "userId" to userId,
                "commentId" to commentId
            ), getSlideTransition()
        )
    }

    fun navigateToLickers(
        context: AppCompatActivity?,
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int,
        fromPetShow: Boolean
    ) {
        navigate(
            context, R.id.lickers_dest, bundleOf(
                "petId" to petId,
                "postId" to postId,
                "userId" to userId,
                "commentId" to commentId,
                "fromPetShow" to fromPetShow
            ), getSlideTransition()
        )
    }

    /**
     * The keys Post, FromPetShow and FromNotifications are capitalized, unlike the post detail and
     * profile calls, and the receiving screen reads them by exact string. commentId may be null
     * and is still written.
     */
    fun navigateToComments(
        context: AppCompatActivity?,
        post: Post,
        fromPetShow: Boolean = false,
        fromNotifications: Boolean = false,
        commentId: Int? = null
    ) {
        navigate(
            context,
            R.id.comments_dest,
            bundleOf(
                "Post" to post,
                "FromPetShow" to fromPetShow,
                "FromNotifications" to fromNotifications,
                "commentId" to commentId
            ),
            getSlideTransition()
        )
    }

    // Opens the own profile when the pet is the current one, otherwise the other profile
    private fun navigateToProfile(context: AppCompatActivity?, petId: Int, args: Bundle?) {
        // If there is no current pet, the Elvis return leaves navigateToProfile itself, not just
        // the let block, so the navigation is silently dropped. Example: with current pet id 7,
        // petId 7 opens profile_dest and petId 12 opens other_profile_dest, both with the same
        // args.
        context?.let {
            val mainPetId = UserUtils.getCurrentPet(it)?.id ?: return
            val destinations = if (mainPetId == petId) R.id.profile_dest else R.id.other_profile_dest
            navigate(it, destinations, args, getSlideTransition())
        }
    }

    /**
     * Each public profile overload stores its source object under its own key (post, pet, licker,
     * tag pet, notification, follower) and supplies the pet id that decides the destination. For a
     * post, that id is posterPetId.
     */
    fun navigateToProfile(context: AppCompatActivity?, post: Post) {
        val args = bundleOf("post" to post)
        navigateToProfile(context, post.posterPetId, args)
    }

    fun navigateToProfile(
        context: AppCompatActivity?,
        pet: Pet,
        fromSearch: Boolean = false,
        fromMostAwarded: Boolean = false,
        fromZooChat: Boolean = false
    ) {
        // All three origin flags are always written and default to false.
        val args = bundleOf(
            "pet" to pet,
            "fromSearch" to fromSearch,
            "fromMostAwarded" to fromMostAwarded,
            "fromZooChat" to fromZooChat
        )
        navigateToProfile(context, pet.id, args)
    }

    fun navigateToProfile(context: AppCompatActivity?, licker: Licker) {
        val args = bundleOf("licker" to licker)
        navigateToProfile(context, licker.id, args)
    }

    fun navigateToProfile(context: AppCompatActivity?, petTag: PetTag) {
        // This key contains a space, and the pet id comes from petTag.petId.
        val args = bundleOf("tag pet" to petTag)
        navigateToProfile(context, petTag.petId, args)
    }

    fun navigateToProfile(context: AppCompatActivity?, notification: ZoopixNotification) {
        val args = bundleOf("notification" to notification)
        // For a notification, the profile chosen is that of the emitter's pet.
        navigateToProfile(context, notification.emitterPetId, args)
    }

    fun navigateToProfile(context: AppCompatActivity?, follower: Follower) {
        val args = bundleOf("follower" to follower)
        navigateToProfile(context, follower.id, args)
    }

    /**
     * upNavigationEnabled goes into the bundle and also picks the animation: true slides and false
     * fades. The key is the literal string ARG_UP_NAVIGATION_ENABLED, not a shared constant.
     */
    fun navigateToBestInShow(context: AppCompatActivity?, upNavigationEnabled: Boolean = false) {
        navigate(
            context,
            R.id.best_in_show_dest,
            bundleOf("ARG_UP_NAVIGATION_ENABLED" to upNavigationEnabled),
            if (upNavigationEnabled) getSlideTransition() else getFadeTransition()
        )
    }

    fun navigateToPetShowInfo(context: AppCompatActivity?) {
        navigate(
            context,
            R.id.petshow_info_dest,
            null,
            getSlideTransitionUp()
        )
    }

    fun navigateToFollowRequests(context: AppCompatActivity?) {
        navigate(
            context,
            R.id.settings_follow_requests_dest,
            null,
            getSlideTransition()
        )
    }

    /**
     * Uses the same flag-and-animation rule as navigateToBestInShow.
     */
    fun navigateToPetShowFeed(context: AppCompatActivity?, upNavigationEnabled: Boolean = false) {
        navigate(
            context,
            R.id.petshow_feed_dest,
            bundleOf("ARG_UP_NAVIGATION_ENABLED" to upNavigationEnabled),
            if (upNavigationEnabled) getSlideTransition() else getFadeTransition()
        )
    }

    /**
     * origin is sent as the enum constant's name string, EditPet, not as the enum itself. The
     * about-us variant below sends the same value.
     */
    fun navigateToEditAboutMe(context: AppCompatActivity?, showNavOnExit: Boolean = false) {
        navigate(
            context,
            R.id.edit_about_me_dest, bundleOf(
                "origin" to AddPetOrigin.EditPet.name,
                "show nav on exit" to showNavOnExit
            ),
            getSlideTransitionUp()
        )
    }

    fun navigateToEditAboutUs(context: AppCompatActivity?, showNavOnExit: Boolean = false) {
        navigate(
            context,
            R.id.edit_about_us_dest, bundleOf(
                "origin" to AddPetOrigin.EditPet.name,
                "show nav on exit" to showNavOnExit
            ),
            getSlideTransitionUp()
        )
    }

    /**
     * The show-nav flag key contains spaces and is shared by the edit screens in this block.
     */
    fun navigateToEditPetProfile(context: AppCompatActivity?, showNavOnExit: Boolean = false) {
        navigate(
            context,
            R.id.edit_pet_profile_dest, bundleOf("show nav on exit" to showNavOnExit),
            getSlideTransitionUp()
        )
    }

    fun navigateToEditBusinessProfile(context: AppCompatActivity?, showNavOnExit: Boolean = false) {
        navigate(
            context,
            R.id.edit_business_profile_dest, bundleOf("show nav on exit" to showNavOnExit),
            getSlideTransitionUp()
        )
    }

    /**
     * Uses the fragment's own key constant, so the sender and the reader share one spelling.
     */
    fun navigateToPetShowHistory(context: AppCompatActivity?, petShowId: Int) {
        navigate(
            context,
            R.id.petshow_history_dest,
            bundleOf(PetShowHistoryFragment.ARG_PETSHOW_ID to petShowId),
            getSlideTransition()
        )
    }

    fun navigateToEditPetGuardian(context: AppCompatActivity?) {
        navigate(
            context,
            R.id.edit_pet_guardian_dest,
            null,
            getSlideTransition()
        )
    }

    fun navigateToEditPetGuardianEmail(
        context: AppCompatActivity?,
        showNavOnExit: Boolean = false
    ) {
        navigate(
            context,
            R.id.edit_pet_guardian_email_dest,
            bundleOf("show nav on exit" to showNavOnExit),
            getSlideTransition()
        )
    }

    /**
     * The category object goes under the key category, with the vertical slide.
     */
    fun navigateToAdditionalInfo(context: AppCompatActivity?, category: SearchCategory) {
        navigate(
            context,
            R.id.publish_additional_info_dest,
            bundleOf("category" to category),
            getSlideTransitionUp()
        )
    }

    fun navigateToVideoEdit(context: AppCompatActivity?) {
        navigate(
            context,
            R.id.video_edit_dest,
            null,
            getSlideTransition()
        )
    }

    /**
     * Followers and following share followers_dest. The type value, 0 here and 1 in
     * navigateToFollowing, is the only argument that tells the two calls apart.
     */
    fun navigateToFollowers(context: AppCompatActivity?, userId: Int, petId: Int) {
        navigate(
            context, R.id.followers_dest, bundleOf(
                "type" to 0,
                "userId" to userId,
                "petId" to petId
            ), getSlideTransition()
        )
    }

    fun navigateToFollowing(context: AppCompatActivity?, userId: Int, petId: Int) {
        navigate(
            context, R.id.followers_dest, bundleOf(
                "type" to 1,
                "userId" to userId,
                "petId" to petId
            ), getSlideTransition()
        )
    }

    fun navigateToEditPost(context: AppCompatActivity?, post: Post) {
        // The analytics event is recorded before navigating, whatever the outcome, including when
        // the activity or the controller is null and no screen opens.
        AnalyticsUtils.trackCustomEvent("edit_post")
        navigate(
            context, R.id.edit_post_dest,
            bundleOf(EditPostFragment.ARG_POST to post), getSlideTransition()
        )
    }

    /**
     * post and origin may both be null and are stored as null.
     */
    fun navigateToEditTags(context: AppCompatActivity?, post: Post?, origin: String? = null) {
        navigate(
            context, R.id.edit_post_tags_dest,
            bundleOf("post" to post, "origin" to origin), getSlideTransition()
        )
    }

    /**
     * x and y are forwarded as floats exactly as the caller gives them.
     */
    fun navigateToAddPetTag(context: AppCompatActivity?, x: Float, y: Float) {
        navigate(
            context, R.id.add_pet_tag_dest,
            bundleOf("x" to x, "y" to y),
            getSlideInTransition()
        )
    }

    fun navigateToPetShowWinnerAnimation(context: AppCompatActivity?) {
        navigate(
            context, R.id.petshow_winner_animation_dest,
            null, getFadeTransition()
        )
    }

    /**
     * Forwards the notification's message and type under the animation fragment's constants. The
     * overload above opens the same destination with no arguments.
     */
    fun navigateToPetShowWinnerAnimation(
        context: AppCompatActivity?,
        notification: ZoopixNotification
    ) {
        navigate(
            context, R.id.petshow_winner_animation_dest, bundleOf(
                PetShowWinnersAnimationFragment.ARG_MESSAGE to notification.message,
                PetShowWinnersAnimationFragment.ARG_TYPE to notification.type
            ), getFadeTransition()
        )
    }

    fun navigateToPetShowResultsAnimation(context: AppCompatActivity?) {
        navigate(
            context, R.id.petshow_results_animation_dest,
            null, getFadeTransition()
        )
    }

    /**
     * From here on the helpers take a non-null activity, but they still pass through the private
     * overloads that accept null.
     */
    fun navigateToEditTextWithMentions(context: AppCompatActivity) {
        navigate(
            context,
            R.id.edit_text_mentions_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateToWhyLoveZooPix(context: AppCompatActivity) {
        navigate(
            context,
            R.id.love_zoopix_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateToSignUp(context: AppCompatActivity) {
        navigate(
            context, R.id.main_sign_up_dest,
            null, getFadeTransition()
        )
    }

    /**
     * Action-based hops between login and sign-up use the NavDirections overload. Each one must be
     * called while the screen that owns the action, named by its directions class, is current;
     * otherwise it throws.
     */
    fun navigateFromMainLoginToSignUp(context: AppCompatActivity) {
        val directions = MainLoginFragmentDirections.actionMainLogInToMainSignUp()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromLoginWithEmailToSignUp(context: AppCompatActivity) {
        val directions = LoginWithEmailFragmentDirections.actionLogInWithEmailToMainSignUp()
        navigate(context, directions, getFadeTransition())
    }

    /**
     * Goes by destination id, not by action, so it is not tied to a source screen, and a failure
     * is caught and logged.
     */
    fun navigateToLogin(context: AppCompatActivity) {
        navigate(
            context,
            R.id.main_log_in_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateFromSignUpToLogin(context: AppCompatActivity) {
        val directions = MainSignUpFragmentDirections.actionMainSignUpToMainLogIn()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromWhyLoveZooPixToLogin(context: AppCompatActivity) {
        val directions = WhyLoveZooPixFragmentDirections.actionLoveZooPixToMainLogIn()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromSignUpWithEmailToLogin(context: AppCompatActivity) {
        val directions = SignUpWithEmailFragmentDirections.actionSignUpWithEmailToMainLogIn()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateToLoginWithEmail(context: AppCompatActivity) {
        navigate(
            context,
            R.id.login_with_email_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateToSignUpWithEmail(context: AppCompatActivity) {
        navigate(
            context,
            R.id.sign_up_with_email_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateToTellUsAboutYou(context: AppCompatActivity) {
        navigate(
            context,
            R.id.create_pet_about_dest,
            null,
            getFadeTransition()
        )
    }

    fun navigateToCreateBusinessAbout(context: AppCompatActivity) {
        navigate(
            context,
            R.id.create_business_about_dest,
            null,
            getFadeTransition()
        )
    }

    /**
     * Sign-up chain: about screen, then profile, then sign-up complete, for the pet path and the
     * business path alike. Each step is an action of the previous screen.
     */
    fun navigateFromPetAboutToCreatePetProfile(context: AppCompatActivity) {
        val directions = TellUsAboutYouFragmentDirections.actionCreatePetAboutToCreatePetProfile()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromBusinessAboutToCreateBusinessProfile(context: AppCompatActivity) {
        val directions =
            CreateBusinessAboutFragmentDirections.actionCreateBusinessAboutToCreateBusinessProfile()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromCreatePetProfileToSignUpComplete(context: AppCompatActivity) {
        val directions = CreatePetProfileFragmentDirections.actionCreatePetProfileToSignUpComplete()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromCreateBusinessProfileToSignUpComplete(context: AppCompatActivity) {
        val directions =
            CreateBusinessProfileFragmentDirections.actionCreateBusinessProfileToSignUpComplete()
        navigate(context, directions, getFadeTransition())
    }

    fun navigateFromLoginToForgotPassword(context: AppCompatActivity) {
        val directions = LoginWithEmailFragmentDirections.actionLogInWithEmailToForgotPassword()
        navigate(context, directions, getFadeTransition())
    }

    /**
     * These keys contain spaces (arg email, from settings), while navigateToForgotPassword uses
     * from_settings with an underscore.
     */
    fun navigateToEmailSent(context: AppCompatActivity, email: String, fromSettings: Boolean = false) {
        navigate(
            context,
            R.id.email_sent_dest,
            bundleOf("arg email" to email, "from settings" to fromSettings),
            getFadeTransition()
        )
    }

    /**
     * Takes only actionId from the generated directions and builds its own bundle, so arguments
     * the directions object carries are not used. Going through the four-argument overload means
     * an action that cannot be reached is caught and logged instead of thrown. The token type is
     * sent as its enum name.
     */
    fun navigateFromLoginToConfirmAccount(
        context: AppCompatActivity,
        token: String,
        name: String,
        tokenType: ConfirmAccountFragment.Companion.TokenType
    ) {
        val directions = MainLoginFragmentDirections.actionMainLoginToSignUpWithFacebook()
        navigate(
            context,
            directions.actionId,
            bundleOf(
                "token" to token,
                "user name" to name,
                "token type" to tokenType.name
            ),
            getFadeTransition()
        )
    }

    /**
     * Same as the login variant, but uses the sign-up screen's action.
     */
    fun navigateFromSignUpToConfirmAccount(
        context: AppCompatActivity,
        token: String,
        name: String,
        tokenType: ConfirmAccountFragment.Companion.TokenType
    ) {
        val directions = MainSignUpFragmentDirections.actionMainSignUpToSignUpWithFacebook()
        navigate(
            context,
            directions.actionId,
            bundleOf(
                "token" to token,
                "user name" to name,
                "token type" to tokenType.name
            ),
            getFadeTransition()
        )
    }

    /**
     * Slides in with no reverse pop animation. fromSettings defaults to false.
     */
    fun navigateToForgotPassword(context: AppCompatActivity, fromSettings: Boolean = false) {
        navigate(
            context,
            R.id.forgot_password_dest,
            bundleOf("from_settings" to fromSettings),
            getSlideInTransition()
        )
    }

    /**
     * position goes under the key ARG POSITION, with a space, in all three post list methods.
     */
    fun navigateToExplorePostList(context: AppCompatActivity?, position: Int) {
        navigate(
            context,
            R.id.explore_post_list_dest,
            bundleOf("ARG POSITION" to position),
            getFadeTransition()
        )
    }

    fun navigateToSearchPostList(context: AppCompatActivity?, position: Int) {
        navigate(
            context,
            R.id.search_post_list_dest,
            bundleOf("ARG POSITION" to position),
            getFadeTransition()
        )
    }

    /**
     * Sends the hashtag alongside the position for the hashtag list.
     */
    fun navigateToSearchHashtagPostList(
        context: AppCompatActivity?,
        position: Int,
        hashtag: String
    ) {
        navigate(
            context,
            R.id.search_hashtag_post_list_dest,
            bundleOf(
                "ARG POSITION" to position,
                "hashtag" to hashtag
            ),
            getFadeTransition()
        )
    }
}
