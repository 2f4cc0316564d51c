package com.dradavia.zoopix.android

import android.os.Looper
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.apiserver.ApiServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The API stand-in for one test, on a free local port, with the app pointed at it. The app's
 * preferences object outlives the test in Robolectric's sandbox, so it is cleared afterwards:
 * the next test starts signed out.
 */
class ApiStandInRule : ExternalResource() {
    lateinit var server: ApiServer
        private set

    override fun before() {
        server = ApiServer().start()
        ServiceGenerator.apiBaseUrl = server.baseUrl
    }

    /** Runs the main looper, where Retrofit delivers callbacks, until [done] holds. */
    fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    override fun after() {
        server.stop()
        Preference_Prefs.getInstance(RuntimeEnvironment.getApplication()).clear()
    }
}
