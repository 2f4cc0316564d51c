package com.dradavia.zoopix.android

import android.os.Looper
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.apiserver.ApiServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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

    /**
     * Lets time pass on the main looper, where Retrofit delivers callbacks and the app's answers
     * land, until [done] holds; a timeout's message ends with what [describe] says.
     */
    fun awaitMain(describe: () -> String = { "" }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < deadline) { "timed out" + describe() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (!done())
    }

    override fun after() {
        server.stop()
        Preference_Prefs.getInstance(RuntimeEnvironment.getApplication()).clear()
    }
}
