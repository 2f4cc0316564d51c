/*
 * Base fragment for the app's screens, layering extra behaviour according to which interfaces the
 * concrete fragment implements. A NotificationsHandler gets a notifications icon, a
 * local-broadcast receiver and an animated bubble that summarizes unread notifications. A
 * ChatButtonHandler gets a chat button driven by the "zoochat" feature flag, the chat-enabled
 * state and SendBird unread counts. State reaches the views from shared view-model LiveData and
 * PreferenceUtils, and is applied as drawables on ImageViews looked up by id in the fragment's
 * view. Order matters: receivers registered in onCreate and onResume are unregistered in onDestroy
 * and onPause, and observers are bound to viewLifecycleOwner in onViewCreated. The bubble timeout
 * is cancelled in onDestroyView.
 */
package com.dradavia.zoopix.android.view.fragment

import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sendbird.android.SendBird
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.NotificationType
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.UnreadNotification
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.SessionResponse
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.MyBounceInterpolator
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.ZoopixAnalyticsInfo
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.WebViewActivity
import com.dradavia.zoopix.android.view.adapter.interfaces.ChatButtonHandler
import com.dradavia.zoopix.android.view.adapter.interfaces.NotificationsHandler
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.fragment.dialog.ShareOptionsBottomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import org.jetbrains.anko.intentFor
import retrofit2.Response
import timber.log.Timber

const val BUBBLE_ANIMATION_AMPLITUDE = 0.2
const val BUBBLE_ANIMATION_FREQUENCY = 8.0
const val NOTIFICATIONS_BUBBLE_DISMISS_TIME = 5000L

abstract class ZoopixFragment : Fragment(), ZoopixAnalyticsInfo, ShareOptionsListener,
    MainActivity.OnBackPressedListener {

    companion object {
        const val TAG_SAVE_CHANGES = "save changes dialog"
        const val TAG_UNSAVED_CHANGES = "unsaved changes dialog"
        private const val UNREAD_MESSAGES_REFRESH_INTERVAL = 240000L // 4 minutes
    }

    /**
     * Restarted in onResume when chat is enabled, and cancelled in onPause or when chat is
     * disabled. Every use goes through ?.let, so those steps do nothing while it is null.
     */
    private var refreshUnreadMessagesTimer: CountDownTimer? = null

    /**
     * On the JVM the property's getter would also be named getErrorListener and clash with the
     * function below; renaming the getter avoids that. The listener ignores null errors and shows
     * an error dialog for any other value.
     */
    @get:JvmName("errorListenerValue")
    val errorListener: (String?) -> Unit = { error ->
        error?.let {
            DialogUtils.showErrorDialog(context, fragmentManager, error)
        }
    }

    fun getErrorListener() = errorListener

    /**
     * Listens for "unread notifications intent" only between onResume and onPause. A true "has
     * unread notifications" extra reloads the unread list into the main view model, whose observer
     * then updates the icon and the bubble. A false or missing extra restores the normal icon
     * directly.
     */
    private val notificationsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver lives in the base class, so it acts only for fragments that implement
            // NotificationsHandler.
            if (this@ZoopixFragment is NotificationsHandler) {
                if (intent?.getBooleanExtra("has unread notifications", false) == true) {
                    context?.let {
                        this@ZoopixFragment.provideMainViewModel()?.loadUnreadNotifications(it)
                    }
                } else {
                    setNormalNotificationsIcon()
                }
            }
        }
    }

    /**
     * Bound to the main looper so the delayed dismissal runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Hides the bubble: it stops the bounce animation, resets the vertical offset and removes the
     * bubble from layout. It is posted by showBubbleAnimation.
     */
    private val bubbleDismissRunnable = Runnable {
        if (this is NotificationsHandler) {
            provideNotificationsBubbleView()?.apply {
                clearAnimation()
            }
            provideNotificationsBubbleView()?.animate()?.translationY(0f)
            provideNotificationsBubbleView()?.gone()
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy for ChatButtonHandler fragments. It
     * only switches the icon to unread and does not update the stored unread flag.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("==>> message received")
            context?.let { ctx ->
                // The receiver outlives the view, so it may be gone here
                view?.findViewById<ImageView>(R.id.img_chat_button)?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        ctx,
                        R.drawable.ic_chat_unread
                    )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on the application context so onDestroy can unregister with the same
        // instance.
        if (this is ChatButtonHandler) {
            Timber.d("==>> Register receiver")
            this.context?.applicationContext?.let {
                LocalBroadcastManager.getInstance(it)
                    .registerReceiver(mMessageReceiver, IntentFilter("MessageReceived"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // True by default through the override at the bottom of this class; the event uses
        // contentName and the subclass's event extras.
        if (shouldTrackContentViewOnResume) {
            activity?.let {
                AnalyticsUtils.trackContentView(
                    it,
                    contentName,
                    "screen",
                    getEventExtras()
                )
            }
        }
        (activity as? MainActivity)?.let {
            // The fragment becomes the back listener only when MainActivity reports it as visible,
            // so a resumed but hidden fragment does not take back presses. Under AuthActivity it
            // always registers.
            if (it.isFragmentVisible(this)) {
                it.setOnBackPressedListener(this)
            }
        }
        (activity as? AuthActivity)?.let {
            it.setOnBackPressedListener(this)
        }
        if (this is NotificationsHandler) {
            // Registered on every resume and unregistered on every pause, so broadcasts reach the
            // fragment only while it is in the foreground.
            context?.let { ctx ->
                LocalBroadcastManager.getInstance(ctx).registerReceiver(
                    notificationsReceiver, IntentFilter("unread notifications intent")
                )
                // The stored flag sets the icon right away, before any broadcast or view-model
                // update arrives.
                if (UserUtils.getShouldRefreshNotificationsIcon(ctx)) {
                    requireView().findViewById<ImageView>(R.id.img_notifications_button)
                        ?.setImageDrawable(
                            AppCompatResources.getDrawable(
                                ctx,
                                R.drawable.ic_notifications_unread
                            )
                        )
                } else {
                    requireView().findViewById<ImageView>(R.id.img_notifications_button)
                        ?.setImageDrawable(
                            AppCompatResources.getDrawable(
                                ctx,
                                R.drawable.ic_notifications
                            )
                        )
                }
            }
        }
        if (this is ChatButtonHandler) {
            // Chat handling runs only when the "zoochat" flag is present and enabled; flags that
            // are not loaded yet count as disabled.
            if (this.provideMainViewModel()?.featureFlags?.value?.find { it.feature == "zoochat" }?.isEnabled == true) {
                context?.let { ctx ->
                    Timber.d("==>> feed fragment on resume. hasUnreadMessages: ${PreferenceUtils.getHasUnreadMessages()}")

                    // Starts an async count request. Its result is posted to unreadMessagesCount,
                    // whose observer updates the icon and the stored flag.
                    checkForUnreadMessages()

                    if (provideMainViewModel()?.isChatEnabled?.value == true) {
                        // Shows the last known unread state at once, while the fresh count is
                        // still on its way.
                        if (PreferenceUtils.getHasUnreadMessages()) {
                            requireView().findViewById<ImageView>(R.id.img_chat_button)
                                ?.setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        ctx,
                                        R.drawable.ic_chat_unread
                                    )
                                )
                        } else {
                            requireView().findViewById<ImageView>(R.id.img_chat_button)
                                ?.setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        ctx,
                                        R.drawable.ic_chat
                                    )
                                )
                        }

                        // Cancel then start restarts the full interval from now.
                        refreshUnreadMessagesTimer?.let {
                            Timber.d("__>>> start timer")
                            it.cancel()
                            it.start()
                        }
                    }
                }
                // openChat turns clicks off to block double launches, and this turns them back on
                // when the user returns to the screen.
                requireView().findViewById<ImageView>(R.id.img_chat_button)?.isClickable = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this is NotificationsHandler) {
            // The notifications button opens the notifications screen only when the context is an
            // AppCompatActivity.
            requireView().findViewById<ImageView>(R.id.img_notifications_button)?.setOnClickListener {
                (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToNotifications(it) }
            }
            // Observers are tied to viewLifecycleOwner, so they can only be attached from here on.
            observeUnreadNotifications()
        }
        if (this is ChatButtonHandler) {
            observeChatButton()
        }
    }

    /**
     * A non-empty unread list switches the icon to unread and shows the bubble. A null or empty
     * list restores the plain icon and hides the bubble.
     */
    private fun observeUnreadNotifications() {
        if (this is NotificationsHandler) {
            this.provideMainViewModel()?.unreadNotificacions?.observe(
                viewLifecycleOwner,
                Observer { unreadNotifications ->
                    if (!unreadNotifications.isNullOrEmpty()) {
                        setUnreadNotificationsIndicator()
                        showUnreadNotificationsBubble(unreadNotifications)
                    } else {
                        setNormalNotificationsIcon()
                        this.provideNotificationsBubbleView()?.gone()
                    }
                })
        }
    }

    /**
     * Chat UI is driven by nested observers. The feature flag decides whether the button exists at
     * all; once it is enabled, the chat-enabled state and the unread count observers set up the
     * icon and the click action.
     */
    private fun observeChatButton() {
        if (this is ChatButtonHandler) {

            provideMainViewModel()?.run {
                featureFlags.observe(viewLifecycleOwner, Observer { flags ->
                    val zooChatEnabled = flags?.find { it.feature == "zoochat" }?.isEnabled ?: false

                    if (zooChatEnabled) {

                        requireView().findViewById<ImageView>(R.id.img_chat_button)?.visible()

                        this@ZoopixFragment.provideMainViewModel()?.isChatEnabled?.observe(
                            viewLifecycleOwner,
                            Observer { isChatEnabled ->
                                Timber.d(">>> isChatEnabled changed")
                                // A null chat-enabled value is skipped, leaving the button as it
                                // was.
                                isChatEnabled?.let {
                                    setupChatButton(isChatEnabled)
                                }
                            }
                        )

                        // The count is saved through PreferenceUtils so later resumes and
                        // setupChatButton show the same icon. For example, 3 stores true and shows
                        // the unread icon, while 0 stores false and shows the plain icon. It has
                        // no effect while chat is not enabled.
                        this@ZoopixFragment.provideMainViewModel()?.unreadMessagesCount?.observe(viewLifecycleOwner, Observer {
                            context?.let { ctx ->
                                it?.let {
                                    Timber.d(">>> User has $it unreadMessages")
                                    if (this@ZoopixFragment.provideMainViewModel()?.isChatEnabled?.value == true) {
                                        if (it > 0) {
                                            PreferenceUtils.setHasUnreadMessages(true)
                                            requireView().findViewById<ImageView>(R.id.img_chat_button)
                                                ?.setImageDrawable(
                                                    AppCompatResources.getDrawable(
                                                        ctx,
                                                        R.drawable.ic_chat_unread
                                                    )
                                                )
                                        } else {
                                            PreferenceUtils.setHasUnreadMessages(false)
                                            requireView().findViewById<ImageView>(R.id.img_chat_button)
                                                ?.setImageDrawable(
                                                    AppCompatResources.getDrawable(
                                                        ctx,
                                                        R.drawable.ic_chat
                                                    )
                                                )
                                        }
                                    }
                                }
                            }
                        })

                    } else {
                        // With the flag off, the button is hidden and pets and profile are loaded
                        // through the other view models, if the subclass provides them.
                        requireView().findViewById<ImageView>(R.id.img_chat_button)?.gone()
                        this@ZoopixFragment.provideMyPetsViewModel()?.loadMyPets()
                        this@ZoopixFragment.provideProfileViewModel()?.loadMyProfile()
                    }

                })
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors the registration in onResume.
        if (this is NotificationsHandler) {
            context?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(notificationsReceiver)
            }
        }
        if (this is ChatButtonHandler) {
            // Stops refreshes while the fragment is in the background; onResume starts them again.
            this.refreshUnreadMessagesTimer?.let {
                Timber.d("__>>> cancel timer")
                it.cancel()
            }
        }
    }

    /**
     * The listener is cleared before onBackPressed is called, so an activity that forwards back
     * presses to its listener does not hand this one straight back. let returns Unit, which is not
     * null, so the chain stops at the first matching activity. Only a host that is neither
     * activity type falls through to navigateUp.
     */
    override fun doBack() {
        (activity as? MainActivity)?.let {
            it.setOnBackPressedListener(null)
            it.onBackPressed()
        } ?: (activity as? AuthActivity)?.let {
            it.setOnBackPressedListener(null)
            it.onBackPressed()
        } ?: NavigatorUtils.navigateUp()
    }

    /**
     * The container appears or disappears at once, while the progress bar fades over the system's
     * short animation time. Without a context nothing happens; requireView throws if the view is
     * gone.
     */
    open fun showProgress(show: Boolean) {
        context?.let {
            requireView().findViewById<ConstraintLayout>(R.id.progress_container)?.visibility =
                if (show) View.VISIBLE else View.GONE
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
            requireView().findViewById<ProgressBar>(R.id.progress_bar)?.animate()
                ?.setDuration(shortAnimTime.toLong())?.alpha(
                if (show) 1f else 0f
            )?.setListener(object : AnimatorListenerAdapter() {})
        }
    }

    /**
     * Extra parameters for the content-view event in onResume; subclasses override it to add
     * screen-specific values.
     */
    open fun getEventExtras(): HashMap<String, String> {
        return hashMapOf()
    }

    /**
     * Returns true so it can be used as a menu click result. The title is read before the context
     * check.
     */
    fun showHelp(): Boolean {
        val helpCenterTitle = getString(R.string.help_center)
        context?.let {
            it.startActivity(
                it.intentFor<WebViewActivity>(
                    "url" to "https://petsite.example/faqs",
                    "title" to helpCenterTitle
                )
            )
        }

        return true
    }

    /**
     * Builds one sentence from four string resources and makes the license and terms phrases
     * clickable. indexOf finds the first occurrence, so a link phrase that also appears earlier in
     * the text gets its span there. For example, if the lead-in is 10 characters and the license
     * text is 5, the license span covers 10 to 15.
     */
    fun setupLicenseAndPrivacyPolicySpan(textView: TextView) {

        val termsSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                goToTermsAndPrivacy()
            }

            // linkColor must be set before super runs, because super applies linkColor as the text
            // colour and underlines it.
            override fun updateDrawState(ds: TextPaint) {
                context?.let {
                    ds.linkColor = ContextCompat.getColor(
                        it,
                        R.color.solid_gray
                    )
                }
                super.updateDrawState(ds)

            }
        }

        val licenseSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                goToLicense()
            }

            override fun updateDrawState(ds: TextPaint) {
                context?.let {
                    ds.linkColor = ContextCompat.getColor(
                        it,
                        R.color.solid_gray
                    )
                }
                super.updateDrawState(ds)
            }
        }

        val endUserLicense = getString(R.string.end_user_license)
        val termsOfUse = getString(R.string.terms_of_use)

        val terms = getString(R.string.by_signing_up) +
            endUserLicense +
            getString(R.string.and_the) +
            termsOfUse

        val ss = SpannableString(terms)

        val eulStart = terms.indexOf(endUserLicense)
        val eulSEnd = eulStart + endUserLicense.length

        val touStart = terms.indexOf(termsOfUse)
        val touEnd = touStart + termsOfUse.length

        ss.setSpan(licenseSpan, eulStart, eulSEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(termsSpan, touStart, touEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.setText(ss, TextView.BufferType.SPANNABLE)
        // Without a LinkMovementMethod, the clickable spans do not receive taps.
        textView.movementMethod = LinkMovementMethod()
    }

    /**
     * Opens the license page in the in-app web view, titled with the localized settings label.
     */
    fun goToLicense() {
        context?.let {
            it.startActivity(
                it.intentFor<WebViewActivity>(
                    "url" to "https://petsite.example/license-agreement/",
                    "title" to it.getString(R.string.settings_list_support_license)
                )
            )
        }
    }

    /**
     * Opens the terms and privacy page in the in-app web view.
     */
    fun goToTermsAndPrivacy() {
        context?.let {
            it.startActivity(
                it.intentFor<WebViewActivity>(
                    "url" to "https://petsite.example/terms-of-use-and-privacy-policy/",
                    "title" to it.getString(R.string.settings_list_support_terms_and_privacy)
                )
            )
        }
    }

    /**
     * Routes after login. For example, a successful response with an empty pet list and type
     * "pet_owner" opens the about-you screen, and "business_owner" opens business setup. Any other
     * type goes to MainActivity. A null pet list is not size 0, so it also goes to MainActivity,
     * and an unsuccessful response does nothing.
     */
    fun onLoginSuccess(response: Response<DataResponse<SessionResponse>>) {
        if (response.isSuccessful) {
            // Users without pets go to the onboarding screen for their account type,
            // everyone else continues to MainActivity
            if (response.body()?.data?.pets?.size == 0) {
                when (response.body()?.data?.type) {
                    "pet_owner" -> {
                        (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToTellUsAboutYou(it) }
                        return
                    }
                    "business_owner" -> {
                        (context as? AppCompatActivity)?.let { NavigatorUtils.navigateToCreateBusinessAbout(it) }
                        return
                    }
                }

                context?.apply {
                    val intent =
                        intentFor<MainActivity>()
                    // CLEAR_TASK together with NEW_TASK empties the task, so Back cannot return to
                    // the login screens; finishing the activity ends this one too.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                activity?.finish()

                return
            }

            context?.apply {
                val intent =
                    intentFor<MainActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            activity?.finish()
        }
    }

    fun showErrorDialog(error: String, message: String) {
        // Returns without showing anything when the fragment has no context.
        CustomDialogFragment.Builder(context ?: return)
            .setTitle(error)
            .setMessage(message)
            .setPositiveButton(R.string.ok)
            .create()
            .show(fragmentManager, "error dialog")
    }

    /**
     * A null post is ignored; the dialog is shown through the parent fragment manager.
     */
    override fun onSharePost(post: Post?, source: AnalyticsUtils.ShareSource) {
        post?.let {
            ShareOptionsBottomDialogFragment.newInstance(it, source)
                .show(parentFragmentManager, "share dialog")
        }
    }

    override fun onShareMyProfile(source: AnalyticsUtils.ShareSource) {
        activity?.let {
            // Shares the profile held by the activity-scoped ProfileViewModel. Nothing happens
            // until a profile has been loaded.
            ViewModelProviders.of(it).get(ProfileViewModel::class.java).profile.value?.apply {
                ShareOptionsBottomDialogFragment.newInstance(this, source)
                    .show(it.supportFragmentManager, "share dialog")
            }
        }
    }

    /**
     * Each call restarts the five-second dismissal. For example, a bubble shown at 0s and updated
     * at 3s hides at 8s.
     */
    private fun showBubbleAnimation() {
        if (this is NotificationsHandler) {
            val alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.bounce)
            val interpolator = MyBounceInterpolator(0.2, 8.0)
            alphaAnimation.interpolator = interpolator
            this.provideNotificationsBubbleView()?.startAnimation(alphaAnimation)

            this.provideNotificationsBubbleView()?.visible()
            handler.removeCallbacks(bubbleDismissRunnable)
            handler.postDelayed(bubbleDismissRunnable, 5000)
        }
    }

    /**
     * Only aggregated notifications are shown, sorted by count from high to low, in at most three
     * slots. For example, counts 9, 5, 4 and 2 show 9, 5 and an OTHER entry of 6, while exactly
     * three are shown as they are. With no aggregated entries the bubble is left as it was.
     */
    private fun showUnreadNotificationsBubble(unreadNotifications: Array<UnreadNotification>) {
        context?.let { ctx ->
            val notificationsToShow = ArrayList<UnreadNotification>()

            val aggregatedNotifications =
                unreadNotifications.filter { it.isAggregated }.sortedByDescending { it.count }
            if (aggregatedNotifications.size > 3) {
                notificationsToShow.addAll(aggregatedNotifications.subList(0, 2))
                val otherCount =
                    aggregatedNotifications.subList(2, aggregatedNotifications.size).map { it.count }
                        .sum()
                notificationsToShow.add(UnreadNotification(NotificationType.OTHER, otherCount))
            } else {
                notificationsToShow.addAll(aggregatedNotifications)
            }
            if (notificationsToShow.size > 0) {
                showBubbleAnimation()
                // All slots are reset first, so a bubble that shrinks from three entries to one
                // does not keep stale icons.
                requireView().findViewById<ImageView>(R.id.img_first_notification)?.visible()
                requireView().findViewById<TextView>(R.id.txt_first_notification_count)?.visible()
                requireView().findViewById<ImageView>(R.id.img_second_notification)?.gone()
                requireView().findViewById<TextView>(R.id.txt_second_notification_count)?.gone()
                requireView().findViewById<ImageView>(R.id.img_third_notification)?.gone()
                requireView().findViewById<TextView>(R.id.txt_third_notification_count)?.gone()

                when (notificationsToShow.size) {
                    1 -> {
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[0],
                            requireView().findViewById(R.id.img_first_notification),
                            requireView().findViewById(R.id.txt_first_notification_count)
                        )
                    }
                    2 -> {
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[0],
                            requireView().findViewById(R.id.img_first_notification),
                            requireView().findViewById(R.id.txt_first_notification_count)
                        )
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[1],
                            requireView().findViewById(R.id.img_second_notification),
                            requireView().findViewById(R.id.txt_second_notification_count)
                        )
                        requireView().findViewById<ImageView>(R.id.img_second_notification)
                            ?.visible()
                        requireView().findViewById<TextView>(R.id.txt_second_notification_count)
                            ?.visible()
                    }
                    3 -> {
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[0],
                            requireView().findViewById(R.id.img_first_notification),
                            requireView().findViewById(R.id.txt_first_notification_count)
                        )
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[1],
                            requireView().findViewById(R.id.img_second_notification),
                            requireView().findViewById(R.id.txt_second_notification_count)
                        )
                        setUnreadNotificationIconAndCount(
                            notificationsToShow[2],
                            requireView().findViewById(R.id.img_third_notification),
                            requireView().findViewById(R.id.txt_third_notification_count)
                        )
                        requireView().findViewById<ImageView>(R.id.img_second_notification)
                            ?.visible()
                        requireView().findViewById<TextView>(R.id.txt_second_notification_count)
                            ?.visible()
                        requireView().findViewById<ImageView>(R.id.img_third_notification)
                            ?.visible()
                        requireView().findViewById<TextView>(R.id.txt_third_notification_count)
                            ?.visible()
                    }
                }
            }
        }
    }

    private fun setUnreadNotificationIconAndCount(
        unreadNotification: UnreadNotification,
        imageView: ImageView?,
        count: TextView?
    ) {
        // The count is set even without a context. Types with no branch, OTHER included, keep the
        // image view's current drawable.
        count?.text = unreadNotification.count.toString()
        context?.let { ctx ->
            when (unreadNotification.type) {
                NotificationType.BIRTHDAY -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_birthday
                        )
                    )
                }
                NotificationType.COMMENT -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_comments
                        )
                    )
                }
                NotificationType.FOLLOW -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_followers
                        )
                    )
                }
                NotificationType.MENTION -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_mentions
                        )
                    )
                }
                NotificationType.PETSHOW -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_petshow
                        )
                    )
                }
                NotificationType.PET_TAGGED_IN_PHOTO -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_tagged
                        )
                    )
                }
                NotificationType.POST_LIKED -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_licks
                        )
                    )
                }
                NotificationType.ZOOPIX_NEWS -> {
                    imageView?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            ctx,
                            R.drawable.ic_notifications_news
                        )
                    )
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Uses requireView, so it is only called from the view-bound observer.
     */
    private fun setUnreadNotificationsIndicator() {
        context?.let { ctx ->
            requireView().findViewById<ImageView>(R.id.img_notifications_button)?.setImageDrawable(
                AppCompatResources.getDrawable(
                    ctx,
                    R.drawable.ic_notifications_unread
                )
            )
        }
    }

    private fun setNormalNotificationsIcon() {
        context?.let { ctx ->
            // The broadcast receiver calls this too, and it outlives the view
            view?.findViewById<ImageView>(R.id.img_notifications_button)?.setImageDrawable(
                AppCompatResources.getDrawable(
                    ctx,
                    R.drawable.ic_notifications
                )
            )
        }
    }

    /**
     * Each call replaces the button's click listener. When enabled, the icon follows the stored
     * unread flag and a tap opens chat. When disabled, the refresh timer stops, the icon turns
     * gray and a tap opens a dialog that can enable chat.
     */
    internal fun setupChatButton(isChatEnabled: Boolean) {
        if (this is ChatButtonHandler) {
            if (isChatEnabled) {
                Timber.d(">>> chat is enabled")

                context?.let { ctx ->
                    if (PreferenceUtils.getHasUnreadMessages()) {
                        requireView().findViewById<ImageView>(R.id.img_chat_button)
                            ?.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.ic_chat_unread
                                )
                            )
                    } else {
                        requireView().findViewById<ImageView>(R.id.img_chat_button)
                            ?.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.ic_chat
                                )
                            )
                    }
                }
                requireView().findViewById<ImageView>(R.id.img_chat_button)
                    ?.setOnClickListener {
                        AnalyticsUtils.trackCustomEvent("tap chat button")
                        Timber.d(">>> img_chat_button onclick. opening chat. isClickable: ${it.isClickable}")
                        // isClickable stays false while openChat is still launching, so repeated
                        // taps are ignored.
                        if (it.isClickable) {
                            openChat()
                        }
                    }
            } else {
                Timber.d(">>> chat is not enabled")

                refreshUnreadMessagesTimer?.let {
                    Timber.d("__>>> cancel timer")
                    it.cancel()
                }
                context?.let { ctx ->
                    Timber.d("__>>> setImageDrawable gray")
                    requireView().findViewById<ImageView>(R.id.img_chat_button)
                        ?.setImageDrawable(
                            AppCompatResources.getDrawable(
                                ctx,
                                R.drawable.ic_chat_disabled
                            )
                        )
                }
                requireView().findViewById<ImageView>(R.id.img_chat_button)
                    ?.setOnClickListener {
                        if (it.isClickable) {
                            AnalyticsUtils.trackCustomEvent("tap chat button")
                            Timber.d(">>> img_chat_button onclick. showdialog")
                            context?.let { ctx ->
                                fragmentManager?.let { fm ->
                                    AnalyticsUtils.trackCustomEnableChatEvent(
                                        ctx, "main feed",
                                        "alert opened"
                                    )
                                    DialogUtils.showChatNotEnabledDialog(
                                        fm,
                                        ctx,
                                        {
                                            AnalyticsUtils.trackCustomEnableChatEvent(
                                                ctx,
                                                "main feed",
                                                "successed"
                                            )
                                            // Posting true makes the isChatEnabled observer call
                                            // this method again, rebinding the button to open
                                            // chat.
                                            provideMainViewModel()?.isChatEnabled?.postValue(true)
                                            openChat()
                                        },
                                        {
                                            AnalyticsUtils.trackCustomEnableChatEvent(
                                                ctx,
                                                "main feed",
                                                "cancel"
                                            )
                                        },
                                        {
                                            AnalyticsUtils.trackCustomEnableChatEvent(
                                                ctx,
                                                "main feed",
                                                "failed"
                                            )
                                        })
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Queries SendBird only when chat is enabled and the connection is open or connecting. Errors
     * are only logged, and the result is posted only while the fragment still has a context.
     */
    private fun checkForUnreadMessages() {
        if (this is ChatButtonHandler) {
            if (this@ZoopixFragment.provideMainViewModel()?.isChatEnabled?.value == true) {
                if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN ||
                    SendBird.getConnectionState() == SendBird.ConnectionState.CONNECTING
                ) {

                    // Unread messages
                    Timber.d(">>> get unreadMessages from SendBird")
                    SendBird.getTotalUnreadMessageCount { unreadMessages, e ->
                        if (e != null) {
                            Timber.d(">>> Error getting unread message count: ${e.message} code: ${e.code}")
                            Timber.d(">>> Connection state: ${SendBird.getConnectionState()}")
                        } else {
                            context?.let {
                                this@ZoopixFragment.provideMainViewModel()?.unreadMessagesCount?.postValue(
                                        unreadMessages
                                    )
                            }
                        }
                    }
                }
            } else {
                Timber.d("__>>> did not checkUnreadMessages. chat is not enabled")
            }
        }
    }

    /**
     * Clicks are disabled first. If SendBird is not connected, a progress indicator is shown while
     * it connects; success opens the channel list and failure turns clicks back on. When already
     * connected, the screen opens at once and clicks stay off until onResume.
     */
    internal fun openChat() {

        requireView().findViewById<ImageView>(R.id.img_chat_button)?.setClickable(false)
        context?.apply {
            if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN && SendBird.getConnectionState() != SendBird.ConnectionState.CONNECTING) {
                showProgress(true)
                Timber.d(">>> FeedFragment openChat not connected. Connecting..")
                SendBirdUtil.connectToSendBird(this) { isConnected ->
                    Timber.d(">>> FeedFragment connectToSendBird response: isConnected: $isConnected")

                    if (isConnected) {
                        val intent =
                            Intent(
                                applicationContext,
                                GroupChannelActivity::class.java
                            )
                        startActivity(intent)

                    } else {
                        requireView().findViewById<ImageView>(R.id.img_chat_button)?.setClickable(true)
                    }

                    showProgress(false)
                }
            } else {
                Timber.d(">>> FeedFragment openChat connected.")
                startActivity(Intent(this.applicationContext,
                    GroupChannelActivity::class.java))
            }
        }
    }

    override fun onDestroyView() {
        // Removes the pending dismissal before the view goes, so the runnable cannot run against a
        // destroyed view.
        handler.removeCallbacks(bubbleDismissRunnable)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the registration in onCreate on the same application context.
        if (this is ChatButtonHandler) {
            Timber.d("==>> Unregister receiver")
            this.context?.applicationContext?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
            }
        }
    }

    /**
     * Open to subclasses, which can override it to stop the content-view event on resume.
     */
    override fun getShouldTrackContentViewOnResume() = true

    /**
     * The defaults describe leaving an unsaved pet edit. Only the positive button runs the
     * callback; the negative button just closes the dialog.
     */
    fun showExitDialog(
        title: Int = R.string.title_exit_unsaved_changes,
        message: Int = R.string.message_exit_edit_pet,
        negativeButtonText: Int = R.string.keep_editing,
        positiveButtonText: Int = R.string.discard,
        positiveCallback: () -> Unit
    ) {
        context?.let {
            CustomDialogFragment
                .Builder(it)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { positiveCallback() }
                .setNegativeButton(negativeButtonText)
                .create()
                .show(fragmentManager, TAG_UNSAVED_CHANGES)
        }
    }

    /**
     * Unlike showExitDialog, both buttons run a callback: save runs positiveCallback and discard
     * runs negativeCallBack.
     */
    protected fun showSaveProfileDialog(
        positiveCallback: () -> Unit,
        negativeCallBack: () -> Unit
    ) {
        context?.let {
            CustomDialogFragment
                .Builder(it)
                .setTitle(R.string.title_exit_unsaved_changes)
                .setMessage(it.getString(R.string.message_exit_edit_pet))
                .setPositiveButton(R.string.save) { positiveCallback() }
                .setNegativeButton(R.string.discard) { negativeCallBack() }
                .create()
                .show(fragmentManager, TAG_SAVE_CHANGES)
        }
    }
}
