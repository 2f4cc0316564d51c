package com.dradavia.zoopix.android

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory
import com.eggheadgames.siren.Siren
import com.sendbird.android.SendBird
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress

/** The app around its screens: the why-love pages, the update check, foreground and background, and their analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AppStateJobsTest {
    @get:Rule
    val app = AppDriver()
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val log = LogCapture()

    private fun viewed(screen: String) = log.messages.any { it.startsWith("Analytics - trackContentView screenName: $screen ") }

    /** S4, AN1: the welcome screen's "learn more" pages, each page's next, and the last page's log-in link; each screen is tracked as it shows. */
    @Test
    fun theWhyLovePagesEndAtTheLogin() {
        app.launch()
        app.click(R.id.btn_learn_more)
        app.await { app.destination() == R.id.love_zoopix_dest }
        assertTrue(viewed("welcome") && viewed("why_love_zoopix"))
        val pager = app.view<ViewPager>(R.id.pager)
        for (page in 0..2) {
            assertFalse(app.isShown(R.id.txt_sign_in))
            app.click((pager.adapter as FragmentStatePagerAdapter).getItem(page).requireView().findViewById<View>(R.id.btn_next))
            app.await("page ${page + 1}") { pager.currentItem == page + 1 }
        }
        app.tapLink(R.id.txt_sign_in)
        app.await { app.destination() == R.id.main_log_in_dest }
    }

    /** S6: a newer version required by the version file (the setting points Siren at it) asks for the update; "Update" opens the store. */
    @Test
    fun aRequiredUpdateIsAskedForOnTheMainScreen() {
        val file = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        file.createContext("/siren.json") { exchange ->
            val json = "{\"${context.packageName}\": {\"minVersionName\": \"2.0\"}}".toByteArray()
            exchange.sendResponseHeaders(200, json.size.toLong())
            exchange.responseBody.use { it.write(json) }
        }
        file.start()
        System.setProperty(Siren.SIREN_URL_PROPERTY, "http://127.0.0.1:${file.address.port}/siren.json")
        try {
            app.account("ann@example.com", "rex")
            app.signedIn("ann@example.com")
            app.await("the update alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            app.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
            assertEquals("market://details?id=${context.packageName}", shadowOf(app.activity).nextStartedActivity.dataString)
        } finally {
            System.clearProperty(Siren.SIREN_URL_PROPERTY)
            file.stop(0)
        }
    }

    /** S7, AN2, AN6: the chat visited, then closed: it stays connected through the background that follows; five seconds in the next background end it. The first start is an event. */
    @Test
    fun theChatDisconnectsInTheBackgroundUnlessItWasVisited() {
        val owner = app.owner(app.account("ann@example.com", "rex"))
        val sent = LambdaInvokerFactory.invocations.size
        val main = app.signedIn("ann@example.com")
        app.click(R.id.img_chat_button)
        app.await("the chat connection") { SendBird.getConnectionState() == SendBird.ConnectionState.OPEN }
        app.follow()
        app.activity.onBackPressed()
        app.back()
        val lifecycle = InstrumentationRegistry.getInstrumentation()
        lifecycle.callActivityOnPause(main)
        app.await("the session's length") { lambdas(sent).count { it.contains("\"session_length\"") } == 1 }
        assertEquals(SendBird.ConnectionState.OPEN, SendBird.getConnectionState())
        assertEquals(1, log.messages.count { it.startsWith("Analytics - trackCustomEvent eventName: zoopix_first_time_open ") })
        lifecycle.callActivityOnResume(main)
        lifecycle.callActivityOnPause(main)
        app.await("the disconnect") { SendBird.getConnectionState() == SendBird.ConnectionState.CLOSED }
        assertTrue(lambdas(sent).filter { it.contains("\"userId\":${owner.id},") }.map { it.substringAfter("\"analyticType\":\"").substringBefore('"') }
            .containsAll(listOf("session", "session_length")))
    }

    private fun lambdas(from: Int) = synchronized(LambdaInvokerFactory.invocations) { LambdaInvokerFactory.invocations.drop(from).map { it.payload } }
}
