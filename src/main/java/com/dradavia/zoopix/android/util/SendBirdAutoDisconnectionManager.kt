/*
 * Tracks when the whole app moves between foreground and background using activity resume and
 * pause events. It reports session analytics through AWSLambdaUtil and logs out of SendBird via
 * ConnectionManager when the app is backgrounded without the chat being visited. init registers
 * the lifecycle callbacks and builds one ApplicationStateHandler, whose own looper thread runs a
 * delayed disconnect task. A pause schedules that task CONSIDER_BACKGROUND_DELAY later and a
 * resume cancels it, so switching between activities does not count as leaving the app. The resume
 * path and the delayed task share the isBackground flag and the foreground start and end times.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.sendbird.android.SendBird
import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import com.dradavia.zoopix.android.view.ZoopixApplication
import org.jetbrains.anko.doAsync
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Handle login/logout session management.
 */
internal object SendBirdAutoDisconnectionManager {

    /**
     * Assigned in init only after the callbacks are registered; the callbacks use safe calls, so
     * any event arriving before assignment is dropped.
     */
    private var mApplicationStateHandler: ApplicationStateHandler? = null
    private var mAppContext: WeakReference<Context>? = null

    /**
     * Registers lifecycle callbacks to auto handle session management.
     *
     * @param context The application context
     */
    fun init(context: Application) {
        Timber.d("___ >>> Init SendBirdAutoDisconnectionManager")

        // Keeps the application only weakly here, while the handler object below captures context
        // directly.
        mAppContext = WeakReference(context)

        // init a lifecycle listener
        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Switching screens pauses one activity and resumes the next, so this resume cancels
            // the disconnect the pause just scheduled.
            override fun onActivityResumed(activity: Activity) {
                mApplicationStateHandler?.onActivityResumed()
            }

            override fun onActivityPaused(activity: Activity) {
                mApplicationStateHandler?.onActivityPaused()
            }

            // don't take other actions
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
            override fun onActivityStopped(activity: Activity) {}
        })

        mApplicationStateHandler = object : ApplicationStateHandler() {

            // The Handler is created inside this thread after Looper.prepare, so handler stays
            // null until the thread runs and the safe calls skip any post or remove before then.
            // The disconnect task runs on this thread, not the main thread.
            var thread: Thread = object : Thread() {
                override fun run() {
                    Looper.prepare()
                    handler = Handler()
                    Looper.loop()
                }
            }
            var handler: Handler? = null
            // Starts true, so the first resume after init counts as entering the foreground and
            // opens a session.
            var isBackground = true
            var foregroundStartTime: String? = null
            var foregroundEndTime: String? = null

            override fun start() {
                thread.start()
            }

            override fun stop() {
                // Ends the handler thread's loop; if the thread has not yet created handler, the
                // safe calls make this do nothing.
                handler?.looper?.quit()
            }

            override fun onActivityResumed() {
                // Cancels any disconnect pending from the previous pause, so returning within
                // CONSIDER_BACKGROUND_DELAY keeps the same session.
                handler?.removeCallbacksAndMessages(null)

                if (isBackground) {
                    val appCompat = context as? ZoopixApplication
                    // Each foreground session starts with chat marked as not visited; the
                    // disconnect task reads this flag to decide on logout.
                    appCompat?.chatVisitedInSession = false

                    Timber.d("__ >>> Application is in foreground")
                    Timber.d("__ >>> Chat visited in session: ${(context as? ZoopixApplication)?.chatVisitedInSession}")
                    Timber.d("__ >>> ==================================")

                    doAsync {
                        val isFirstTimeOpen = UserUtils.getFirstTime(context)
                        val currentUTCTime = DateTimeUtils.getUTCTime()

                        // On first launch, NewUser and Session are both reported with the same UTC
                        // time. The flag is then cleared, so later sessions report only Session.
                        if (isFirstTimeOpen) {
                            // need to make sure event is only called once when onActivityResumed() called!
                            AnalyticsUtils.trackCustomEvent("zoopix_first_time_open")

                            doAsync {
                                AWSLambdaUtil.invokeSessionLambda(context, AWSLambdaUtil.AnalyticType.NewUser, currentUTCTime)
                                AWSLambdaUtil.invokeSessionLambda(context, AWSLambdaUtil.AnalyticType.Session, currentUTCTime)
                            }

                            UserUtils.putFirstTime(context, false)
                        } else {
                            doAsync {
                                AWSLambdaUtil.invokeSessionLambda(context, AWSLambdaUtil.AnalyticType.Session, currentUTCTime)
                            }
                        }
                    }

                    // Recorded on the calling thread; the async block reads the time separately,
                    // so the two values may differ slightly.
                    foregroundStartTime = DateTimeUtils.getUTCTime()
                    isBackground = false
                }
            }

            override fun onActivityPaused() {
                this.handler?.removeCallbacksAndMessages(null)

                // If Third Party Login was going on, do not disconnect or make a delayed call.
                if ((context as? ZoopixApplication)?.isUsingThirdPartyLogin == false) {
                    // Runs only when the check above is false. Third-party login or a context that
                    // is not ZoopixApplication (a null result) skips scheduling and leaves
                    // foregroundEndTime unchanged.
                    this.handler?.postDelayed(disconnectRunnable, CONSIDER_BACKGROUND_DELAY)
                    foregroundEndTime = DateTimeUtils.getUTCTime()
                }
            }

            // Example: a pause at 0 ms posts this for 5000 ms. A resume at 3000 ms removes it;
            // with no resume, it runs, marks the app as background and sends SessionLength with
            // the recorded start and end times.
            var disconnectRunnable: Runnable = Runnable {
                if (!isBackground) {
                    Timber.d("__ >>> Application is on background.")
                    Timber.d("__ >>> Chat visited in session: ${(context as? ZoopixApplication)?.chatVisitedInSession}")
                    Timber.d("__ >>> ==================================")

                    isBackground = true

                    doAsync {
                        AWSLambdaUtil.invokeSessionLambda(
                            context,
                            AWSLambdaUtil.AnalyticType.SessionLength,
                            foregroundStartTime,
                            foregroundEndTime
                        )
                    }

                    // Logs out only if chat was not visited during this foreground session; a null
                    // result also skips the logout.
                    if ((context as? ZoopixApplication)?.chatVisitedInSession == false) {
                        ConnectionManager.logout(object : SendBird.DisconnectHandler {
                            override fun onDisconnected() {
                                Timber.d("__ >>> chat was not visited. logged out from SendBird")
                            }
                        })
                    }
                }
            }
        }

        // Starts the looper thread; until it runs, pauses cannot schedule a disconnect.
        mApplicationStateHandler?.start()
    }

    internal abstract class ApplicationStateHandler {
        internal abstract fun start()
        internal abstract fun stop()
        internal abstract fun onActivityResumed()
        internal abstract fun onActivityPaused()
    }

    /**
     * Grace period in milliseconds (5 seconds) between the last pause and treating the app as
     * backgrounded.
     */
    const val CONSIDER_BACKGROUND_DELAY = 5000L
}
