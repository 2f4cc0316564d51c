/*
 * Sends app analytics to three backends: AWS Pinpoint, Firebase Analytics and the Facebook
 * app-events logger, and starts Crashlytics alongside them. init must run before any tracker. It
 * builds the Pinpoint manager once and assigns the lateinit Firebase and Facebook handles. A
 * tracker called too early has its Pinpoint steps skipped, because that manager is still null, and
 * then throws when it reaches Firebase or Facebook. Most trackers build a string map and hand it
 * to trackCustomEvent, which turns one map into a Pinpoint event plus one Bundle shared by
 * Firebase and Facebook. Sign-up, login, content view, share, search and rating write each backend
 * directly. This object calls submitEvents only from attemptToSubmitEvents, once the client holds
 * more than fifty events.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.dradavia.zoopix.android.extension.toFacebookValidEventName
import com.dradavia.zoopix.android.extension.toFirebaseValidEventName
import com.dradavia.zoopix.android.extension.toPinpointValidEventName
import io.fabric.sdk.android.Fabric
import java.lang.ref.WeakReference
import timber.log.Timber

object AnalyticsUtils {

    /**
     * The constants are plain compile-time strings inlined into callers. Changing a value changes
     * the name or key that every backend receives from then on.
     */
    const val SPLASH_SCREEN = "splash_screen"

    const val UUID_SESSION_FIRST_TIME = "uuidFirstTime"
    const val FIRST_TIME_OPEN = "zoopix_first_time_open"

    // actions
    const val ACTION_SUCCESS = "successed"
    /**
     * Action values are free text sent under the ACTION key. Spaces are kept because the trackers
     * pass attribute values through unconverted.
     */
    const val ACTION_ALERT_OPENED = "alert opened"
    const val ACTION_OPEN = "open"

    const val ACTION_RESEND = "resend"
    const val ACTION_DELETED = "deleted"

    /**
     * Joined in front of the screen name to form the Facebook event in trackContentView. For
     * example "main" becomes "screen_view_main" before the Facebook name conversion is applied.
     */
    const val SCREEN_VIEW = "screen_view_"
    /**
     * Values for the contentType argument of trackContentView. The value reaches Pinpoint as the
     * contentType attribute and appears in the debug log, but Firebase and Facebook do not receive
     * it.
     */
    const val CONTENT_TYPE_SCREEN = "screen"
    const val CONTENT_TYPE_DIALOG = "dialog"

    /**
     * Event names for the dedicated trackers. These go to Pinpoint createEvent and to Facebook
     * logEvent as written, without the name conversions trackCustomEvent applies. Firebase gets
     * its standard event names instead.
     */
    const val SHARE_EVENT = "Share Event"
    const val SEARCH_EVENT = "Search Event"
    const val VOTE_EVENT = "Vote Event"
    const val SIGN_UP_EVENT = "SignUp Event"
    /**
     * SIGN_UP_SUCCESS and SIGN_UP_ERROR are the follow-up events trackSignUp sends to all three
     * services after the general sign-up event. The success flag chooses between them.
     */
    const val SIGN_UP_SUCCESS = "user_registered"
    const val SIGN_UP_ERROR = "register_error"
    const val LOGIN_EVENT = "Login Event"

    /**
     * Keys from here down serve both as Pinpoint attribute names and as Bundle keys, because
     * trackCustomEvent writes each map entry to both.
     */
    const val ACTION = "action"
    const val ERROR = "error"
    const val PAGE = "page"
    const val PET_ID = "petId"
    const val FRIEND_PET_ID = "friendPetId"
    const val MESSAGE = "message"
    const val SUCCESS = "success"
    const val FROM = "from"
    const val USERNAME = "username"
    /**
     * APP_VERSION, ANDROID_API and DEVICE are filled by trackCustomLoadGalleryEvent. DEVICE is
     * also the key for the device id in trackCustomEventCloseZTBanner, so its value is a model
     * name in one event and an id in the other.
     */
    const val APP_VERSION = "app_version"
    const val ANDROID_API = "android_api"
    const val DEVICE = "device"
    const val SEARCH_TERM = "searchTerm"
    /**
     * Read by the lick and unlick trackers. Their nullable flag is turned into a string, so it
     * arrives as "true", "false" or "null".
     */
    const val IS_PETSHOW = "isPetShow"
    const val POST_ID = "postId"
    const val USER_ID = "userId"
    const val COMMENT_ID = "commentId"
    /**
     * Set only by trackCustomEnableChatEvent, after its attribute map is built, so it is present
     * on every enable-chat event.
     */
    const val IS_FIRST_TIME = "isFirstTime"

    // screens name
    const val SCREEN_MAIN = "main"
    /**
     * Screen names. Within this object, SCREEN_FORGOT_PASSWORD, SCREEN_SWITCH_PET,
     * SCREEN_PHOTO_FILTER, SCREEN_EDIT_PHOTO and SCREEN_EDIT_POST also serve as custom event names
     * passed to trackCustomEvent.
     */
    const val SCREEN_CHAT_LIST = "chat_list"
    const val SCREEN_LOGIN = "login"
    const val SCREEN_SIGNUP = "sign_up"
    const val SCREEN_MAIN_PROFILE = "main_profile"
    const val SCREEN_MAIN_FEED = "main_feed"
    const val SCREEN_PROFILE = "profile"
    const val SCREEN_BEST_IN_SHOW = "best_in_show"
    const val SCREEN_NOTIFICATIONS = "notifications"
    const val SCREEN_MAIN_SEARCH = "main_search"
    const val SCREEN_MANAGE_FRIENDS = "manage_friends"
    const val SCREEN_HASHTAG_POSTS = "hashtag_posts"
    const val SCREEN_PETSHOW_POST_DETAILS = "petshow_post_details"
    const val SCREEN_POST_DETAILS = "post_details"
    const val SCREEN_CHAT = "chat"
    const val SCREEN_PETSHOW_HISTORY = "petshow_history"
    const val SCREEN_ADD_CHAT = "add_chat"
    const val SCREEN_CHAT_INFO = "chat_info"
    const val SCREEN_GALLERY = "gallery"
    const val SCREEN_EDIT_PHOTO = "edit_photo"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_EDIT_PROFILE = "edit_pet_profile"
    const val SCREEN_ADD_TAG_PET = "add_pet_tags"
    const val SCREEN_DELETE_PET = "delete a pet"
    const val SCREEN_PHOTO = "photo"
    const val SCREEN_ADD_PET = "add_pet"
    const val SCREEN_ADD_BUSINESS = "add_business"
    const val SCREEN_CHAT_REQUESTS_LIST = "chat_requests"
    const val SCREEN_PETSHOW = "petshow"
    const val SCREEN_EDIT_POST = "edit_post"
    const val SCREEN_HASHTAGS_POSTS_LIST = "hashtag_posts_list"
    const val SCREEN_EDIT_POST_TAGS = "edit_post_tags"
    const val SCREEN_SETTINGS = "settings"
    const val SCREEN_PROFILE_AWARDS = "awards"
    const val SCREEN_PUBLISH_POST = "posting"
    const val SCREEN_SWITCH_PET = "switch_pet"
    const val SCREEN_JOIN_NOW = "join_now"
    const val SCREEN_VIDEO = "video"
    const val SCREEN_PROFILE_CONTACT = "about_us"
    const val SCREEN_PROFILE_ABOUT_ME = "about_me"
    const val SCREEN_SEARCH_POSTS_LIST = "search_by_posts_list"
    const val SCREEN_SEARCH_HASHTAGS = "search_by_hashtags"
    const val SCREEN_SEARCH_ANIMALS = "search_by_animals"
    const val SCREEN_SEARCH_CATEGORY = "search_by_category"
    const val SCREEN_SEARCH_POSTS = "search_by_posts"
    const val SCREEN_EXPLORE = "explore"
    const val SCREEN_FOLLOW_FACEBOOK_FRIENDS = "follow_facebook_friends"
    const val SCREEN_FOLLOW_CONTACTS = "follow_contacts"
    const val SCREEN_EDIT_ABOUT_ME = "edit_about_me"
    const val SCREEN_FEED = "feed"
    const val SCREEN_FOLLOW_REQUESTS = "follow_requests"
    const val SCREEN_FOLLOWERS = "followers"
    const val SCREEN_BLOCKED_USERS = "blocked_users"
    const val SCREEN_SEARCH = "search"
    const val SCREEN_EXPLORE_LIST = "explore_post_list"
    const val SCREEN_EXPLORE_FILTER = "explore_"
    const val SCREEN_INVITE_CONTACTS = "invite_contacts"
    const val SCREEN_ZOOPIX_PROMISE = "zoopix_promise"
    const val SCREEN_NEW_POST = "new_post"
    const val SCREEN_PETSHOW_HISTORY_POST_DETAILS = "petshow_history_post_details"
    const val SCREEN_PETSHOW_INFO = "petshow_info_modal"
    const val SCREEN_VIEW_ADD_PROFILE = "add_profile"
    const val SCREEN_VIEW_REGISTER = "register"
    const val SCREEN_VIEW_SIGN_UP_COMPLETE = "welcome_modal"
    const val SCREEN_PHOTO_FILTER = "photo_filter"
    const val SCREEN_PUSH_NOTIFICATIONS_SETTINGS = "push_notification_settings"
    const val SCREEN_SETTINGS_ACCOUNT_INFO = "settings_account_info"
    const val SCREEN_SETTINGS_MANAGE_FRIENDS = "settings_manage_friends"
    const val SCREEN_SETTINGS_PROFILE = "settings_profile"
    const val SCREEN_SETTINGS_LEGAL = "settings_legal"
    const val SCREEN_SETTINGS_HELP = "settings_help"

    const val DIALOG_LEARN_MORE_PETSHOW = "dialog_learn_more_petshow"

    // events name type
    const val ZOOPIX_FEED_FIRST_PET_WELCOME_BANNER = "feed first pet welcome banner"
    /**
     * Banner event names contain spaces. When they go through trackCustomEvent, each backend
     * receives its own converted form rather than this text.
     */
    const val ZOOPIX_EXPLORE_FIRST_PET_WELCOME_BANNER = "explore first pet welcome banner"
    const val ZOOPIX_CLOSE_FEED_FIRST_PET_WELCOME_BANNER =
        "close feed first pet welcome banner"
    const val ZOOPIX_CLOSE_EXPLORE_FIRST_PET_WELCOME_BANNER =
        "close explore first pet welcome banner"
    /**
     * Used as contentName by the share wrappers below. The ZooChat wrappers use POST_SHARED,
     * PROFILE_SHARED and ZOOTIVITY_SHARED. The method-based wrappers use APP_SHARED, POST_SHARED,
     * PETSHOW_POST_SHARED and PROFILE_SHARED.
     */
    const val APP_SHARED = "App shared"
    const val PROFILE_SHARED = "Profile shared"
    const val POST_SHARED = "Post shared"
    const val PETSHOW_POST_SHARED = "Petshow Post shared"
    const val ZOOTIVITY_SHARED = "Zootivity shared"
    /**
     * Event name used by trackAddProfile for Pinpoint and Facebook. Firebase receives the standard
     * sign-up event instead.
     */
    const val PROFILE_ADDED = "profile_added"
    const val AGREED_PROMISE = "zoopix promise agreed"
    const val CALL_EATING_DISORDERS = "zoopix promise call eating disorders"
    const val CALL_TREVOR_PROJECT = "zoopix promise call trevor project"
    const val CALL_SUICIDE_PREVENTION = "zoopix promise call suicide prevention"
    const val PROMISE_EMAIL = "zoopix promise email"
    const val VISIT_EATING_DISORDERS_WEB =
        "zoopix promise visit eating disorders web"
    const val VISIT_TREVOR_PROJECT_WEB = "zoopix promise visit trevor project web"
    const val VISIT_SUICIDE_PREVENTION_WEB =
        "zoopix promise visit suicide prevention web"
    const val VISIT_CRISIS_WEB = "zoopix promise visit crisis web"
    const val EMAIL_EATING_DISORDERS = "zoopix promise eating disorders email"

    // login methods
    const val GOOGLE = "Google"
    /**
     * FACEBOOK is both a login method value and the reduced share method that trackShare produces
     * for any method string containing "facebook" in any case.
     */
    const val FACEBOOK = "Facebook"
    const val EMAIL = "Email"

    /**
     * Passed as the method by the ZooChat share wrappers. trackShare finds none of its keywords in
     * it, so Pinpoint records "Other", while Firebase and Facebook get "ZooChat" unchanged.
     */
    const val ZOOCHAT = "ZooChat"

    // attributes keys
    const val TIME_EVENT = "time"
    /**
     * Keys used by specific trackers. TIME_EVENT is used by the banner-close event and REASON by
     * the report trackers. SOURCE is used by trackShare and trackCustomEventToReportReason, and
     * SHARE by the posting event.
     */
    const val REASON = "reason"
    const val SOURCE = "source"
    const val SHARE = "share"
    const val SATURATION = "saturation"
    const val BRIGHTNEES = "brightnees"
    const val CONTRAST = "contrast"

    // Actions type
    const val ACTION_CANCEL = "cancel"
    const val ACTION_CANCEL_EDIT = "cancel edit"
    const val ACTION_CANCEL_DELETE = "cancel delete"
    const val ACTION_DELETE_ALERT_OPENED = "delete alert opened"
    const val ACTION_COPY = "copy"
    const val ACTION_DELETE = "delete"
    const val ACTION_EDIT = "edit"
    const val ACTION_SEND = "send"
    const val ACTION_OPTION_OPENED = "option opened"
    const val ACTION_SEND_FAILED = "send failed"
    const val ACTION_SENT = "sent"
    const val ACTION_EDITED = "edited"
    const val ACTION_EDIT_FAILED = "edit failed"
    const val ACTION_FAILED = "failed"
    const val ACTION_ACCEPT = "accept"
    const val ACTION_DENY = "deny"
    const val ACTION_SWITCH_OFF = "switch off"
    /**
     * ACTION_SWITCH_ON and ACTION_SUCCESS are the only two action values that make
     * trackCustomEnableChatEvent read and clear the stored first-time chat flag.
     */
    const val ACTION_SWITCH_ON = "switch on"
    const val ACTION_SHOW_NEED_TO_FOLLOW = "show need to be a follower"
    const val ACTION_SHOW_CHAT_DISABLED = "show chat disabled"
    const val ACTION_DELETE_FAILED = "delete failed"
    const val POST_DELETED = "post_deleted"
    const val COMMENT_DELETED = "comment_deleted"

    // Browser actions
    const val TAP_BACK_TO_LOGIN = "tap on Already have an account. Login"
    const val TAP_GO_TO_SIGNUP = "tap on New to Zoopix. Sign Up"
    const val TAP_ON_LOGIN_WITH_FACEBOOK = "tap on sign up with facebook"
    const val TAP_ON_SIGNUP_PET = "tap on Sign Up a Pet"
    const val TAP_ON_SIGNUP_BUSINESS = "tap on Sign Up a Business"
    const val TAP_ON_SIGN_UP_WITH_EMAIL = "tap on sign up with email"
    const val TAP_ON_LOGIN_WITH_EMAIL = "tap on login with email"
    const val TAP_ON_SIGNUP_WITH_FACEBOOK = "tap on sign up with facebook"
    const val TAP_ON_SIGNUP_WITH_GOOGLE = "tap on sign up with google"
    const val TAP_ON_GO_TO_LOGIN_FROM_SIGN_UP_WITH_EMAIL =
        "tap on login from sign up with email"
    const val TAP_ON_GO_TO_SIGNUP_FROM_LOGIN_WITH_EMAIL =
        "tap on sign up from login with email"
    const val TAP_ON_SUBMIT_PET_PROFILE = "submit pet profile"
    const val TAP_ON_SUBMIT_BUSINESS_PROFILE = "submit business profile"
    const val TAP_ON_NEXT_ON_CREATE_PET_ABOUT = "next on create pet about"
    const val TAP_ON_NEXT_ON_CREATE_BUSINESS_ABOUT = "next on create business about"
    const val CLOSED_CREATE_PET_ABOUT = "closed create pet about"
    const val CLOSED_CREATE_BUSINESS_ABOUT = "closed create business about"
    const val BACK_ON_MAIN_SIGN_UP = "back on main sign up"
    const val BACK_ON_MAIN_LOGIN = "back on main login"
    const val BACK_ON_SIGN_UP_WITH_EMAIL = "back on sign up with email"
    const val BACK_ON_LOGIN_WITH_EMAIL = "back on login with email"
    const val TAP_ON_GO_TO_SIGNUP_FROM_MAIN_LOGIN = "tap on sign up from main login"
    const val TAP_ON_GO_TO_LOGIN_FROM_MAIN_SIGNUP = "tap on login from main sign up"
    const val BACK_ON_FORGOT_PASSWORD = "back on forgot password"
    const val BACK_ON_EMAIL_SENT = "back on email sent"
    const val TAP_ON_GO_TO_LOGIN_FROM_EMAIL_SENT =
        "tap on go to login from email sent"
    const val TAP_ON_FORGOT_PASSWORD = "tap on forgot password"
    const val CLOSED_ZT_BANNER_FEED = "closed_zt_banner_feed"
    const val TAPPED_ZT_BANNER_FEED = "tapped_zt_banner_feed"
    const val TAP_ON_ADD_PICTURE_TEXT = "tap on add picture text"
    const val TAP_ON_ADD_PICTURE_BUTTON = "tap on add picture button"
    const val BACK_ON_CREATE_PET_PROFILE = "back on create pet profile"
    const val BACK_ON_CREATE_BUSINESS_PROFILE = "back on create business profile"
    /**
     * FOLLOW and UNFOLLOW name the events carrying PET_ID and FRIEND_PET_ID. The _FROM_POST
     * variants carry only a FROM screen name.
     */
    const val FOLLOW = "follow"
    const val UNFOLLOW = "unfollow"
    const val FOLLOW_ERROR = "follow_error"
    const val FOLLOW_FROM_POST = "follow_from_post"
    const val UNFOLLOW_FROM_POST = "unfollow_from_post"
    const val REPORT_USER = "report_user"
    /**
     * Event names for the lick trackers. Comment licks use the same names and add a COMMENT_ID
     * attribute.
     */
    const val LICK = "lick"
    const val UNLICK = "unlick"
    const val DELETE_POST = "delete_post"
    const val PRIVATE_ACCOUNT = "private_account"
    /**
     * POSTING and POSTING_ERROR are emitted by trackCustomPostEvent and trackCustomPostErrorEvent.
     */
    const val POSTING = "posting"
    const val POSTING_ERROR = "posting_error"
    const val ADD_COMMENT = "add_comment"
    const val ADD_REPLY_COMMENT = "add_reply_comment"
    const val DELETE_COMMENT = "delete_comment"
    const val USER_BLOCKED = "user_blocked"
    const val POST_REPORTED = "post_reported"
    const val LOG_OUT = "log_out"
    const val USER_REPORTED = "user_reported"
    const val BLOCK_USER = "block_user"
    const val REPORT_A_PROBLEM = "report_a_problem"
    const val SEND_FEEDBACK = "send us feedback"
    /**
     * Event for trackCustomLoadGalleryEvent, which adds device model, API level and app version to
     * the caller's message.
     */
    const val LOAD_GALLERY = "load_gallery"
    const val ALL_SEARCH_HISTROY_CLEARED = "all_search_history_cleared"
    const val CLEAR_ALL_SEARCH_HISTROY = "clear_all_search_history"
    const val FIND_FRIENDS_TO_CHAT = "find friends to chat"
    const val SEARCH_CHATS = "search chat"
    const val SEARCH_FRIENDS = "search friends for chat"
    const val INVITE_FACEBOOK_FRIENDS = "invite_facebook_friends"
    const val INVITE_CONTACT = "invite_contact"
    const val ADD_CHAT = "add chat"
    const val EDIT_TEXT_MENTIONS = "edit_text_mentions"
    /**
     * Event names for the chat trackers further down. Each one passes through trackCustomEvent and
     * its per-service name conversion.
     */
    const val CHAT_MESSAGE = "chat message"
    const val OPEN_CHAT = "open chat"
    const val FIRST_TIME_USING_APP = "firstTime"
    const val ENABLE_CHAT = "enable chat"
    const val CHAT_ROW_LONG_PRESS = "long press chat row"
    const val MUTE_CHAT = "mute chat"
    const val UNMUTE_CHAT = "unmute chat"
    const val CLEAR_CHAT = "clear chat"
    const val BLOCK_USER_IN_CHAT = "block user in chat"
    const val UNBLOCK_USER_IN_CHAT = "unblock user in chat"
    const val CHAT_REQUESTS = "chat requests"
    /**
     * Key for the filter in both the posting event, where a missing filter becomes "Normal", and
     * the photo-filter event.
     */
    const val FILTER = "filter"
    const val TAP_ON_PROFILE_CHAT_ICON_DISABLED = "tap_on_disabled_chat_icon_on_other_profile"
    const val ZT_INFO_DIALOG = "ZT_info_dialog"
    /**
     * Event name for trackCustomEventVisitZootivityHost, which logs nothing at all when its page
     * argument is null.
     */
    const val ZT_VISIT_HOST = "visit_zt_host"
    const val GO_TO_PETSHOW_FROM_DIALOG = "visit_petshow_from_learn_more_dialog"
    const val TAP_ON_TAKE_ME_TO_THE_PETSHOW_FROM_PS_WINNERS =
        "tap_on_take_me_to_the_petshow_from_ps_winners"
    const val PETSHOW_FILTER = "petshow_filter_"
    const val SORT_BY = "sort_by_"
    const val SORT_DIALOG = "sort_dialog"
    const val SEND_VERIFICATION_EMAIL = "send_verification_email"
    const val POPUP_EMAIL_NOT_VERIFIED = "email_not_verified_popup"
    const val EMAIL_ZOOPIX = "email_zoopix"
    const val CHANGE_EMAIL = "change_email"
    /**
     * Key for the posting category. A null category is recorded as "none".
     */
    const val CATEGORY = "category"
    const val COMMENTS = "comments"
    /**
     * Candidate FROM values. The trackers here accept any string for FROM, so nothing limits it to
     * this list.
     */
    const val FROM_COMMENTS_BUTTON = "comments button"
    const val FROM_COMMENTS_LINK = "view more comments link"
    const val TAP_ON_SHARE_TO_ZOOCHAT = "tap_on_share_on_zoochat"
    const val SHARE_ON_ZOOCHAT_ERROR = "share_on_zoochat_error"
    const val SHARED_ON_ZOOCHAT = "shared_on_zoochat"
    const val FROM_BANNER = "banner"
    const val FROM_MAIN_FEED = "main feed"
    const val FROM_MAIN_PROFILE = "main profile"
    const val FROM_REQUEST_LIST = "request list"
    const val FROM_CHAT_LIST = "chat list"
    const val FROM_CHAT = "chat"
    const val FROM_ADD_CHAT = "add chat"
    const val FROM_SETTINGS = "settings"
    const val PETSHOW_BEST_IN_SHOW = "petshow - best in show"
    const val PETSHOW_POST = "petshow - post"
    const val FROM_PETSHOW = "PetShow"
    const val FROM_PUSH_NOTIFICATION = "push notification"
    const val FROM_PROFILE = "profile"
    const val PRESS_MORE_PETS_TO_FOLLOW = "press_more_pets_to_follow_from_widget"
    const val ABOUT_ME_EDITED = "about_me_edited"
    const val EDIT_ABOUT_ME_CANCELLED = "about_me_cancelled"
    const val PROFILE_EDITED = "pet_profile_edited"
    const val EDIT_PROFILE_CANCELLED = "edit_profile_cancelled"
    const val USER = "user"
    const val REPORT_REASON = "report_reason"
    const val EDIT_PHOTO_DONE = "edit_photo_done"
    const val EDIT_PHOTO_CANCELLED = "edit_photo_cancelled"
    const val REPORT_POST = "report_post"
    const val COPY_LINK = "copy_link"
    /**
     * Event for the push-settings tracker. Its single ACTION attribute joins the notification name
     * and the action with a space.
     */
    const val PUSH_NOTIFICATIONS_SETTINGS = "push notification settings"
    const val TAP_CHAT_BUTTON = "tap chat button"
    const val LOGIN_BUTTON = "login button"
    const val POST = "post"
    const val SAVED = "saved"
    const val CANCELLED = "cancelled"
    /**
     * Threshold for attemptToSubmitEvents. A submit happens only when the stored count is strictly
     * greater: with 50 stored nothing is sent, and with 51 the next check submits.
     */
    const val AWS_ANALYTICS_BATCH_SIZE = 50
    const val PINPOINT_MAX_LENGTH_EVENT = 50
    const val FIREBASE_MAX_LENGTH_EVENT = 40
    const val FACEBOOK_MAX_LENGTH_EVENT = 40

    /**
     * Weak, so this singleton does not keep the passed context alive. installedAppVersion is its
     * only reader and returns an empty string before init or once the referent is cleared.
     */
    private var applicationContext: WeakReference<Context>? = null
    /**
     * Null until init. Every Pinpoint step uses ?. so it does nothing while this is null, unlike
     * the Firebase and Facebook steps. It is public and mutable, so assigning it from outside
     * redirects every tracker.
     */
    var pinpointManager: PinpointManager? = null
    /**
     * Reading this lateinit field before init throws UninitializedPropertyAccessException, which
     * any tracker does on reaching its Firebase step.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Same lateinit rule as firebaseAnalytics: each tracker reaches it after the Firebase step, so
     * it is never the first to fail.
     */
    private lateinit var facebookLogger: AppEventsLogger

    /**
     * Must run before any tracker. A second call replaces the context reference and the Firebase
     * and Facebook handles. It keeps the first Pinpoint manager, because initPinpointManager
     * builds one only while the field is null.
     */
    @JvmStatic
    fun init(context: Context) {
        applicationContext = WeakReference(context)
        // Starts Crashlytics through Fabric with the same context. Nothing else in this object
        // calls Crashlytics.
        Fabric.with(context, Crashlytics())
        initPinpointManager(context)

        // These two calls run on every init with no build-type condition, so Facebook SDK debug
        // mode and app-event logging are always switched on.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)

        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        facebookLogger = AppEventsLogger.newLogger(context)
    }

    /**
     * Builds the manager from the configuration AWSConfiguration loads through this context and
     * the shared AWSMobileClient instance. The null check means repeated calls keep the first
     * manager.
     */
    private fun initPinpointManager(context: Context) {
        if (pinpointManager == null) {
            val awsConfiguration = AWSConfiguration(context)
            val pinpointConfig = PinpointConfiguration(
                context,
                AWSMobileClient.getInstance(),
                awsConfiguration
            )
            pinpointManager = PinpointManager(pinpointConfig)
        }
    }

    /**
     * Uploads Pinpoint events once the analytics client holds more than AWS_ANALYTICS_BATCH_SIZE
     * of them. Only trackContentView, trackRating and trackCustomEvent call it, so the other
     * trackers only add to the count.
     */
    private fun attemptToSubmitEvents() {
        pinpointManager?.analyticsClient?.let { analyticsClient ->
            if (analyticsClient.allEvents.size > AWS_ANALYTICS_BATCH_SIZE) {
                pinpointManager?.analyticsClient?.submitEvents()
            }
        }
    }

    /**
     * Sends two events to each service: a general sign-up event, then SIGN_UP_SUCCESS or
     * SIGN_UP_ERROR. Example with method "Email", success true, error null: Pinpoint gets "SignUp
     * Event" and "user_registered". Firebase gets the standard sign-up event and
     * "user_registered", both with the same bundle. Facebook gets "SignUp Event" with the bundle
     * and a bare "user_registered".
     */
    @JvmStatic
    fun trackSignUp(method: String, success: Boolean, isBusiness: Boolean, error: String?) {
        Timber.d("Analytics - trackSignUp method: $method success: $success isBusiness $isBusiness error: $error")

        // AWS Analytics
        val signUpEvent = pinpointManager?.analyticsClient
            ?.createEvent(SIGN_UP_EVENT)
            ?.withAttribute("method", method)
            ?.withAttribute(SUCCESS, success.toString())
            ?.withAttribute("isBusiness", isBusiness.toString())
            ?.withAttribute(ERROR, error)
        pinpointManager?.analyticsClient?.recordEvent(signUpEvent)

        // Firebase
        val bundle = Bundle()
        // One bundle serves the Firebase sign-up event, the Facebook sign-up event and the
        // Firebase follow-up event, so every key added here appears in all three.
        bundle.putString("method", method)
        bundle.putString(SUCCESS, success.toString())
        bundle.putString("isBusiness", isBusiness.toString())
        // The error key is left out of the bundle entirely when error is null; no placeholder
        // value is stored.
        error?.let {
            bundle.putString(ERROR, it)
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

        // Facebook
        facebookLogger.logEvent(SIGN_UP_EVENT, bundle)

        if (success) {
            // The Facebook follow-up events carry no parameters. Only the general Facebook sign-up
            // event gets the bundle.
            facebookLogger.logEvent(SIGN_UP_SUCCESS)

            // AWS Analytics
            val registeredEvent = pinpointManager?.analyticsClient
                ?.createEvent(SIGN_UP_SUCCESS)
                ?.withAttribute("method", method)
                ?.withAttribute("isBusiness", isBusiness.toString())
            pinpointManager?.analyticsClient?.recordEvent(registeredEvent)

            // Firebase
            firebaseAnalytics.logEvent(SIGN_UP_SUCCESS, bundle)
        } else {
            facebookLogger.logEvent(SIGN_UP_ERROR)

            // AWS Analytics
            val errorEvent = pinpointManager?.analyticsClient
                ?.createEvent(SIGN_UP_ERROR)
                ?.withAttribute(ERROR, error)
                ?.withAttribute("method", method)
                ?.withAttribute("isBusiness", isBusiness.toString())
            pinpointManager?.analyticsClient?.recordEvent(errorEvent)

            // Firebase
            firebaseAnalytics.logEvent(SIGN_UP_ERROR, bundle)
        }
    }

    /**
     * Pinpoint and Facebook get PROFILE_ADDED, but Firebase gets the standard sign-up event, the
     * same name trackSignUp uses. On Firebase the two differ only in that this bundle lacks the
     * method and success keys.
     */
    @JvmStatic
    fun trackAddProfile(isBusiness: Boolean) {
        Timber.d("Analytics - trackAddProfile method: isBusiness $isBusiness")

        // AWS Analytics
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(PROFILE_ADDED)
            ?.withAttribute("isBusiness", isBusiness.toString())
        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Firebase
        val bundle = Bundle()
        bundle.putString("isBusiness", isBusiness.toString())
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

        // Facebook
        facebookLogger.logEvent(PROFILE_ADDED, bundle)
    }

    /**
     * Tracks a login attempt on Firebase, Pinpoint and Facebook.
     *
     * @param method the identifier of the method that was used to sign in.
     * @param success whether the login succeeded
     * @param error optional error description
     */
    @JvmStatic
    fun trackLogin(method: String, success: Boolean, error: String? = null) {
        // There is no separate success or failure event here: the outcome travels only in the
        // success attribute. Firebase and Facebook share one bundle.
        Timber.d("Analytics - trackLogin method: $method success: $success error: $error")

        // Firebase
        val bundle = Bundle()
        bundle.putString("method", method)
        bundle.putString(SUCCESS, success.toString())
        if (error != null) {
            bundle.putString(ERROR, error)
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)

        // AWS Analytics
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(LOGIN_EVENT)
            ?.withAttribute("method", method)
            ?.withAttribute(SUCCESS, success.toString())
            ?.withAttribute(ERROR, error)
        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Facebook
        facebookLogger.logEvent(LOGIN_EVENT, bundle)
    }

    /**
     * Tracks a screen or dialog view.
     *
     * The Pinpoint event is named after the screen and contains the attributes “contentName”
     * and “contentType”, plus any extras given.
     *
     * @param activity the activity showing the content
     * @param screenName name of the displayed screen
     * @param contentType type of the displayed content
     * @param extras    Extra data about the content viewed
     */
    @JvmStatic
    fun trackContentView(
        activity: Activity,
        screenName: String,
        contentType: String,
        extras: HashMap<String, String>? = null
    ) {
        // The converted name is used only as the Pinpoint event name. The raw screenName is kept
        // in the contentName attribute.
        val pinpointScreenName = screenName.toPinpointValidEventName()
        val analyticEvent = pinpointManager?.analyticsClient
            ?.createEvent(pinpointScreenName)
            ?.withAttribute("contentName", screenName)
            ?.withAttribute("contentType", contentType)

        // A null map adds nothing. Each entry becomes one more Pinpoint attribute after the two
        // fixed ones. Extras reach neither Firebase nor Facebook.
        extras?.forEach {
            analyticEvent?.addAttribute(it.key, it.value)
        }

        pinpointManager?.analyticsClient?.recordEvent(analyticEvent)
        // Checked after recording, so this view already counts toward the batch threshold.
        attemptToSubmitEvents()

        // Firebase
        firebaseAnalytics.setCurrentScreen(activity, null, screenName)

        // facebook
        val facebookScreenName = "$SCREEN_VIEW$screenName".toFacebookValidEventName()
        // The prefix is joined before conversion, so for "main" the conversion starts from
        // "screen_view_main". This Facebook event carries no parameters.
        facebookLogger.logEvent(facebookScreenName)


        // Logged last, so one line shows the raw name alongside the Pinpoint and Facebook names
        // computed from it.
        Timber.d("Analytics - trackContentView screenName: $screenName - pinpointScreenName: $pinpointScreenName - facebookScreenName: $facebookScreenName - contentType: $contentType")
    }


    /**
     * The constant names themselves are sent: trackShare uses source.name. For example SourcePost
     * arrives as "SourcePost" in the Pinpoint source attribute and the Firebase content type.
     */
    enum class ShareSource {
        SourceBanner,
        SourceProfile,
        SourcePost,
        SourcePetShowPost,
        SourceZootivity
    }

    enum class ShareType {
        ShareProfile,
        ShareApp,
        SharePost,
        SharePetShowPost,
        ShareZootivity
    }

    /**
     * Tracks the sharing of content. The Pinpoint event holds the attribute “method”, reduced to
     * Facebook, Twitter, Copy or Other, the attributes “contentName” and “source”, and the
     * optional attribute “contentId”.
     *
     * @param contentName    interesting data about the shared content
     * @param source         source of the shared content
     * @param method         name of the application used to share the content
     * @param contentId      optional id of the shared content
     */
    @JvmStatic
    fun trackShare(
        contentName: String,
        source: ShareSource,
        method: String,
        contentId: String? = null
    ) {
        Timber.d("Analytics - trackShare method: $method contentName: $contentName source: $source contentId: $contentId")

        // Checked in order and ignoring case, and the first match wins. A method containing
        // "Facebook" gives FACEBOOK, "com.twitter.android" gives "Twitter" and "clipboard" gives
        // "Copy". "ZooChat" or anything else gives "Other". Only Pinpoint sees this reduced value.
        val formattedMethod = when {
            method.contains("facebook", true) -> FACEBOOK
            method.contains("twitter", true) -> "Twitter"
            method.contains("clipboard", true) -> "Copy"
            else -> "Other"
        }

        Timber.d("Analytics - trackShare formattedMethod: $formattedMethod contentName: $contentName source: $source contentId: $contentId")

        // AWS Analytics
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(SHARE_EVENT)
            ?.withAttribute("method", formattedMethod)
            ?.withAttribute("contentName", contentName)
            ?.withAttribute(SOURCE, source.name)

        // contentId is optional
        contentId?.let {
            // Runs only for a non-null id, so Pinpoint share events without one simply lack the
            // contentId attribute.
            analyticsEvent?.withAttribute("contentId", contentId)
        }

        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Firebase
        val bundle = Bundle()
        // Firebase and Facebook get the raw method string, not the reduced one, together with the
        // source name as the content type.
        bundle.putString(FirebaseAnalytics.Param.METHOD, method)
        bundle.putString(FirebaseAnalytics.Param.CONTENT, contentName)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, source.name)
        // item_id is optional
        contentId?.let {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId)
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle)

        // Facebook
        facebookLogger.logEvent(SHARE_EVENT, bundle)
    }

    /**
     * The ZooChat wrappers pass no content id, so their events omit both contentId and the
     * Firebase item id.
     */
    @JvmStatic
    fun trackSharePostToZooChat(source: ShareSource) {
        trackShare(POST_SHARED, source, ZOOCHAT, null)
    }

    @JvmStatic
    fun trackShareProfileToZooChat(source: ShareSource) {
        trackShare(PROFILE_SHARED, source, ZOOCHAT, null)
    }

    @JvmStatic
    fun trackShareZootivityToZooChat(source: ShareSource) {
        trackShare(ZOOTIVITY_SHARED, source, ZOOCHAT, null)
    }

    @JvmStatic
    fun trackSharePost(method: String, source: ShareSource, postId: Int) {
        // The content id is "post-id-" followed by the post id; for example 42 gives "post-id-42".
        val contentId = "post-id-$postId"
        trackShare(POST_SHARED, source, method, contentId)
    }

    @JvmStatic
    fun trackSharePetshowPost(method: String, source: ShareSource, postId: Int) {
        // Uses the same "post-id-" form as regular posts, so only the contentName
        // PETSHOW_POST_SHARED separates a PetShow post share from a regular one.
        val contentId = "post-id-$postId"
        trackShare(PETSHOW_POST_SHARED, source, method, contentId)
    }

    @JvmStatic
    fun trackShareProfile(method: String, source: ShareSource, petId: Int) {
        // Profile ids take the form "pet-profile-id-7" for pet id 7.
        val contentId = "pet-profile-id-$petId"
        trackShare(PROFILE_SHARED, source, method, contentId)
    }

    @JvmStatic
    fun trackShareApp(method: String, source: ShareSource) {
        // App shares carry no content id, so only method, content name and source are sent.
        trackShare(APP_SHARED, source, method, null)
    }

    /**
     * Tracks a search query. The Pinpoint event contains an attribute called “query” which is
     * the value of the query.
     *
     * @param query   The query term
     */
    @JvmStatic
    fun trackSearch(query: String) {
        Timber.d("Analytics - trackSearch query: $query")

        // AWS Analytics
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(SEARCH_EVENT)
            ?.withAttribute("query", query)
        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Firebase
        val bundle = Bundle()
        // The query goes to Firebase under its standard search-term key, and the same bundle goes
        // to Facebook. Pinpoint stores it under the key "query".
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle)

        // Facebook
        facebookLogger.logEvent(SEARCH_EVENT, bundle)
    }

    /**
     * Tracks the user's rating of content. The vote event takes a "rating" metric and the
     * attributes “contentName”, “contentType” and “contentId” of the content being rated.
     *
     * @param contentName  The name of the content that is being voted on
     * @param contentType  The type of the content that is being voted on
     * @param contentId    The id of the content that is being voted on
     * @param rating        The numeric representation of the user rating
     */
    @JvmStatic
    fun trackRating(contentName: String, contentType: String, contentId: String, rating: Int) {
        Timber.d("Analytics - trackRating rating: $rating contentName: $contentName contentType: $contentType contentId: $contentId")

        // AWS Analytics
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(VOTE_EVENT)
            ?.withMetric("rating", rating.toDouble())
            ?.withAttribute("contentName", contentName)
            ?.withAttribute("contentType", contentType)
            ?.withAttribute("contentId", contentId)
        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Runs after recording, so the vote itself counts toward the threshold.
        attemptToSubmitEvents()

        // Firebase
        val bundle = Bundle()
        // Firebase and Facebook get only the rating, as a string; content name, type and id reach
        // Pinpoint alone. Firebase's event name is the literal "Vote_Event", while Facebook gets
        // the spaced VOTE_EVENT.
        bundle.putString("rating", rating.toString())
        firebaseAnalytics.logEvent("Vote_Event", bundle)

        // Facebook
        facebookLogger.logEvent(VOTE_EVENT, bundle)
    }

    /**
     * Example: rating 1, postId 12 and petshowId 3 give content name "Petshow Post 12 voted", type
     * "Petshow 3" and id "petshow-post-12".
     */
    @JvmStatic
    fun trackRatingForPetshow(rating: Int, postId: Int, petshowId: Int) {
        val contentName = "Petshow Post $postId voted"
        val contentType = "Petshow $petshowId"
        val contentId = "petshow-post-${postId}"
        trackRating(contentName, contentType, contentId, rating)
    }

    /**
     * Shared path for the custom trackers. Each service gets its own converted event name, and
     * each map entry becomes both a Pinpoint attribute and a Bundle string. A null map gives an
     * event with no attributes and an empty bundle.
     */
    @JvmStatic
    fun trackCustomEvent(
        eventName: String,
        attributes: HashMap<String, String>? = null
    ) {
        val bundle = Bundle()
        val pinpointEventName = eventName.toPinpointValidEventName()
        val analyticsEvent = pinpointManager?.analyticsClient
            ?.createEvent(pinpointEventName)
        // Values are stored exactly as given. Callers decide how a missing value looks, for
        // example "none" or an empty string.
        attributes?.forEach { (key, value) ->
            bundle.putString(key, value)
            analyticsEvent?.withAttribute(key, value)
        }
        // The threshold check runs before this event is recorded, so it counts only events already
        // stored. This event is counted at the next check.
        attemptToSubmitEvents()
        pinpointManager?.analyticsClient?.recordEvent(analyticsEvent)

        // Firebase
        val firebaseEventName = eventName.toFirebaseValidEventName()
        // Firebase and Facebook use separate conversions of the same eventName, so the Pinpoint,
        // Firebase and Facebook names can all differ.
        firebaseAnalytics.logEvent(firebaseEventName, bundle)

        // Facebook
        val facebookEventName = eventName.toFacebookValidEventName()
        facebookLogger.logEvent(facebookEventName, bundle)

        Timber.d("Analytics - trackCustomEvent eventName: $eventName - pinpointEventName: $pinpointEventName - firebaseEventName: $firebaseEventName - facebookEventName: $facebookEventName - props: $attributes")
    }

    /**
     * All three keys are always present: a null category becomes "none", a null filter becomes
     * "Normal", and share becomes "yes" or "no". For example (null, null, true) sends "none",
     * "Normal" and "yes".
     */
    @JvmStatic
    fun trackCustomPostEvent(category: String?, filter: String? = null, share: Boolean) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(CATEGORY, category ?: "none")
            put(FILTER, filter ?: "Normal")
            put(SHARE, if (share) "yes" else "no")
        }
        trackCustomEvent(POSTING, attrs)
    }

    /**
     * A null error is sent as an empty string, so the error key is present on every posting-error
     * event.
     */
    @JvmStatic
    fun trackCustomPostErrorEvent(error: String?) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(ERROR, error ?: "")
        }
        trackCustomEvent(POSTING_ERROR, attrs)
    }

    /**
     * The default error is the four-letter text "null", not a null reference, so every
     * chat-message event carries an error attribute.
     */
    @JvmStatic
    fun trackCustomChatMessageEvent(action: String, error: String = "null") {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(ACTION, action)
            put(ERROR, error)
        }
        trackCustomEvent(CHAT_MESSAGE, attrs)
    }

    @JvmStatic
    fun trackCustomOpenChatEvent(from: String, action: String? = null) {
        // from is always present; the action key is added only when action is non-null.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
            action?.let {
                put(ACTION, it)
            }
        }
        trackCustomEvent(OPEN_CHAT, attrs)
    }

    /**
     * Example: the first call with ACTION_SUCCESS reads the stored flag (say true), stores false
     * and sends isFirstTime "true". A later ACTION_SWITCH_ON call then reads false and sends
     * "false". Any other action, including null, sends "false" and leaves the stored flag
     * untouched.
     */
    @JvmStatic
    fun trackCustomEnableChatEvent(
        context: Context,
        from: String,
        action: String? = null,
        error: String? = null
    ) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
            action?.let {
                put(ACTION, it)
            }
            error?.let {
                put(ERROR, it)
            }
        }
        // Only a successful enable consumes the first-time flag
        val firstTime = if (action == ACTION_SUCCESS || action == ACTION_SWITCH_ON) {
            // Read before the write on the next line. Swapping the two would make every enable
            // report false.
            val isFirstTime = UserUtils.getFirstTimeChatIsEnabled(context)
            UserUtils.putFirstTimeChatIsEnabled(context, false)
            isFirstTime
        } else {
            false
        }
        attrs[IS_FIRST_TIME] = firstTime.toString()
        trackCustomEvent(ENABLE_CHAT, attrs)
    }

    /**
     * Same shape as trackCustomOpenChatEvent, with from always set and action optional, under the
     * chat-requests event name.
     */
    @JvmStatic
    fun trackCustomChatRequestsEvent(from: String, action: String? = null) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
            action?.let {
                put(ACTION, it)
            }
        }
        trackCustomEvent(CHAT_REQUESTS, attrs)
    }

    @JvmStatic
    fun trackCustomSearchChatEvent(searchTerm: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(SEARCH_TERM, searchTerm)
        }
        trackCustomEvent(SEARCH_CHATS, attrs)
    }

    /**
     * Same searchTerm attribute as the chat search tracker but a different event name, so chat
     * searches and friend searches are counted separately.
     */
    @JvmStatic
    fun trackCustomSearchChatFriendsEvent(searchTerm: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(SEARCH_TERM, searchTerm)
        }
        trackCustomEvent(SEARCH_FRIENDS, attrs)
    }

    /**
     * Adds the device model, the SDK level (for example "30") and the installed version (for
     * example "2.3.1-45") to the caller's message.
     */
    @JvmStatic
    fun trackCustomLoadGalleryEvent(message: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(MESSAGE, message)
            put(DEVICE, Build.MODEL)
            put(ANDROID_API, Build.VERSION.SDK_INT.toString())
            put(APP_VERSION, installedAppVersion())
        }
        trackCustomEvent(LOAD_GALLERY, attrs)
    }

    /**
     * Builds "versionName-versionCode": versionName 2.3.1 with code 45 gives "2.3.1-45". Returns
     * an empty string when the context reference is unset or cleared.
     */
    private fun installedAppVersion(): String {
        val context = applicationContext?.get() ?: return ""
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Reads the int versionCode field; the suppression covers only this read.
        @Suppress("DEPRECATION")
        val code = info.versionCode
        return "${info.versionName}-$code"
    }

    @JvmStatic
    fun trackCustomPushNotificationsSettingsSwitchedEvent(notification: String, action: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            // Joins both arguments with one space into a single ACTION value. For example
            // notification "likes" with ACTION_SWITCH_ON gives "likes switch on".
            put(ACTION, "$notification $action")
        }
        trackCustomEvent(PUSH_NOTIFICATIONS_SETTINGS, attrs)
    }

    @JvmStatic
    fun trackCustomEventSendVerifyEmail(from: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
        }
        trackCustomEvent(SEND_VERIFICATION_EMAIL, attrs)
    }

    /**
     * Sends the COMMENTS event with the origin as its only attribute.
     */
    @JvmStatic
    fun trackCustomEventGoToComments(from: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
        }
        trackCustomEvent(COMMENTS, attrs)
    }

    // LICK
    @JvmStatic
    fun trackCustomEventToDoLick(
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int? = null,
        isPetShow: Boolean? = false
    ) {
        // The two branches differ only by COMMENT_ID, present for comment licks and absent for
        // post licks. isPetShow is turned into a string, so an explicit null becomes "null" and
        // the default gives "false".
        if (commentId != null) {
            val attrs: HashMap<String, String> = HashMap<String, String>().apply {
                put(USER_ID, userId.toString())
                put(PET_ID, petId.toString())
                put(POST_ID, postId.toString())
                put(COMMENT_ID, commentId.toString())
                put(IS_PETSHOW, isPetShow.toString())
            }
            trackCustomEvent(LICK, attrs)
        } else {
            val attrs: HashMap<String, String> = HashMap<String, String>().apply {
                put(USER_ID, userId.toString())
                put(PET_ID, petId.toString())
                put(POST_ID, postId.toString())
                put(IS_PETSHOW, isPetShow.toString())
            }
            trackCustomEvent(LICK, attrs)
        }
    }

    // UNLICK
    @JvmStatic
    fun trackCustomEventToDoUnlick(
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int? = null,
        isPetShow: Boolean? = false
    ) {
        // Mirrors the lick tracker under the UNLICK event name, with the same comment-id and
        // isPetShow rules.
        if (commentId != null) {
            val attrs: HashMap<String, String> = HashMap<String, String>().apply {
                put(USER_ID, userId.toString())
                put(PET_ID, petId.toString())
                put(POST_ID, postId.toString())
                put(COMMENT_ID, commentId.toString())
                put(IS_PETSHOW, isPetShow.toString())
            }
            trackCustomEvent(UNLICK, attrs)
        } else {
            val attrs: HashMap<String, String> = HashMap<String, String>().apply {
                put(USER_ID, userId.toString())
                put(PET_ID, petId.toString())
                put(POST_ID, postId.toString())
                put(IS_PETSHOW, isPetShow.toString())
            }
            trackCustomEvent(UNLICK, attrs)
        }
    }

    // FOLLOW
    @JvmStatic
    fun trackCustomEventToDoFollow(petId: Int, friendPetId: Int) {
        // Both ids are sent as decimal strings under PET_ID and FRIEND_PET_ID.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(PET_ID, petId.toString())
            put(FRIEND_PET_ID, friendPetId.toString())
        }
        trackCustomEvent(FOLLOW, attrs)
    }

    // UNFOLLOW
    @JvmStatic
    fun trackCustomEventToDoUnfollow(petId: Int, friendPetId: Int) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(PET_ID, petId.toString())
            put(FRIEND_PET_ID, friendPetId.toString())
        }
        trackCustomEvent(UNFOLLOW, attrs)
    }

    // FOLLOW FROM POST
    @JvmStatic
    fun trackCustomEventToDoFollowFromPost(screenName: String) {
        // Only the origin screen is sent. Unlike trackCustomEventToDoFollow, no pet ids are
        // included.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, screenName)
        }
        trackCustomEvent(FOLLOW_FROM_POST, attrs)
    }

    // UNFOLLOW FROM POST
    @JvmStatic
    fun trackCustomEventToDoUnfollowFromPost(screenName: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, screenName)
        }
        trackCustomEvent(UNFOLLOW_FROM_POST, attrs)
    }

    // FOLLOW ERROR
    @JvmStatic
    fun trackCustomEventFollowError(error: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(ERROR, error)
        }
        trackCustomEvent(FOLLOW_ERROR, attrs)
    }

    // REPORT REASON
    @JvmStatic
    fun trackCustomEventToReportReason(reason: String, source: String) {
        // source here is caller-supplied text, whereas trackShare sends a ShareSource name under
        // the same key.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(SOURCE, source)
            put(REASON, reason)
        }
        trackCustomEvent(REPORT_REASON, attrs)
    }

    // POST REPORTED
    @JvmStatic
    fun trackCustomEventPostReported(reason: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(REASON, reason)
        }
        trackCustomEvent(POST_REPORTED, attrs)
    }

    // USER REPORTED
    @JvmStatic
    fun trackCustomEventUserReported(reason: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(REASON, reason)
        }
        trackCustomEvent(USER_REPORTED, attrs)
    }

    // ADD COMMENT
    @JvmStatic
    fun trackCustomEventToAddComment(username: String) {
        // The comment trackers from here send only the username and differ solely in event name.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(USERNAME, username)
        }
        trackCustomEvent(ADD_COMMENT, attrs)
    }

    // ADD REPLY COMMENT
    @JvmStatic
    fun trackCustomEventToAddReplyComment(username: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(USERNAME, username)
        }
        trackCustomEvent(ADD_REPLY_COMMENT, attrs)
    }

    // DELETE COMMENT
    @JvmStatic
    fun trackCustomEventToDeleteComment(username: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(USERNAME, username)
        }
        trackCustomEvent(DELETE_COMMENT, attrs)
    }

    // COMMENT DELETED
    @JvmStatic
    fun trackCustomEventCommentDeleted(username: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(USERNAME, username)
        }
        trackCustomEvent(COMMENT_DELETED, attrs)
    }

    // FORGOT PASSWORD ERROR
    @JvmStatic
    fun trackCustomEventForgotPasswordError(success: Boolean, message: String? = null) {
        // Reuses the forgot-password screen name as the event name. success is always sent;
        // message is sent only when non-null, and then under the error key.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(SUCCESS, success.toString())
            message?.let {
                put(ERROR, it)
            }
        }
        trackCustomEvent(SCREEN_FORGOT_PASSWORD, attrs)
    }

    // DELETE POST
    @JvmStatic
    fun trackCustomEventToDeletePost(from: String) {
        // DELETE_POST and POST_DELETED (next tracker) carry the same FROM attribute; only the
        // event name differs.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
        }
        trackCustomEvent(DELETE_POST, attrs)
    }

    // POST DELETED
    @JvmStatic
    fun trackCustomEventPostDeleted(from: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
        }
        trackCustomEvent(POST_DELETED, attrs)
    }

    // PRIVATE ACCOUNT
    @JvmStatic
    fun trackCustomEventPrivateAccount(isPetPrivate: String) {
        // The flag arrives already as a string and is sent as is under the literal key
        // "isPetPrivate".
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put("isPetPrivate", isPetPrivate)
        }
        trackCustomEvent(PRIVATE_ACCOUNT, attrs)
    }

    // SWITCH PET
    @JvmStatic
    fun trackCustomEventSwitchPet(from: String) {
        // Like the three trackers after it, this uses a screen-name constant as the custom event
        // name.
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FROM, from)
        }
        trackCustomEvent(SCREEN_SWITCH_PET, attrs)
    }

    // FILTER PHOTO
    @JvmStatic
    fun trackCustomEvenPhotoFilter(filter: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(FILTER, filter)
        }
        trackCustomEvent(SCREEN_PHOTO_FILTER, attrs)
    }

    // EDIT PHOTO
    @JvmStatic
    fun trackCustomEventEditPhoto(editOption: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            // editOption here and option in the next tracker are literal keys, not constants from
            // this object.
            put("editOption", editOption)
        }
        trackCustomEvent(SCREEN_EDIT_PHOTO, attrs)
    }

    // EDIT POST
    @JvmStatic
    fun trackCustomEventEditPost(option: String) {
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put("option", option)
        }
        trackCustomEvent(SCREEN_EDIT_POST, attrs)
    }

    // ZT_VISIT_HOST
    @JvmStatic
    fun trackCustomEventVisitZootivityHost(from: String?) {
        // With a null page the whole event is skipped, so nothing reaches any backend.
        from?.let {
            val attrs: HashMap<String, String> = HashMap<String, String>().apply {
                put(PAGE, from)
            }
            trackCustomEvent(ZT_VISIT_HOST, attrs)
        }
    }

    // CLOSED_ZT_BANNER_FEED
    @JvmStatic
    fun trackCustomEventCloseZTBanner(
        userId: Int,
        deviceId: String,
        timeStamp: String
    ) {
        // The device id shares the DEVICE key with the gallery event's model name. The timestamp
        // is sent as the caller's string under "time".
        val attrs: HashMap<String, String> = HashMap<String, String>().apply {
            put(USER_ID, userId.toString())
            put(DEVICE, deviceId)
            put(TIME_EVENT, timeStamp)

        }
        trackCustomEvent(CLOSED_ZT_BANNER_FEED, attrs)
    }
}
