package com.dradavia.zoopix.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.view.activity.SplashActivity
import com.dradavia.zoopix.apiserver.ApiServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The host's part of a start, not a test (its name matches no surefire pattern): starts the API
 * stand-in on a free port, points the app at it, launches SplashActivity through
 * ZoopixApplication, follows the activities it starts and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LaunchApp {
    @Test
    fun launch() {
        val server = ApiServer().start()
        ServiceGenerator.apiBaseUrl = server.baseUrl
        try {
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            while (true) {
                settle()
                print(activity)
                val next = shadowOf(activity).nextStartedActivity ?: break
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            }
        } finally {
            server.stop()
        }
    }

    /** Lets a second pass on the main looper, so the app's background calls have their answers. */
    private fun settle() {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        dump(activity.window.decorView)
    }

    private fun dump(v: View) {
        if (!v.isShown) return
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
        when {
            text != null -> println("  ${v.javaClass.simpleName} '$text'")
            v.isClickable && v.id != View.NO_ID -> println("  ${v.javaClass.simpleName} #${v.resources.getResourceEntryName(v.id)}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }

    companion object {
        /** A plain main can drive Robolectric only through a JUnit runner. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
