/*
 * Drives the app under Robolectric from a fresh launch. One test signs up by e-mail, creates a
 * pet, reaches MainActivity and then launches again. The other test registers the e-mail over HTTP
 * first and expects the sign-up form to show its error. Every step goes through the AppDriver
 * rule, which holds the server, the current activity and navigation, and the private helpers only
 * forward to it. Each UI action is followed by an await on the destination or a view state,
 * because answers to the app's background calls arrive later and an assertion made earlier would
 * race them.
 */
package com.dradavia.zoopix.android

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The first path from the launcher, on a fresh install, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FirstPathTest {
    @get:Rule
    val app = AppDriver()
    /**
     * These are getters rather than stored values, so each read returns what the driver holds now;
     * after launch() or follow() swaps the activity, `activity` names the new one.
     */
    private val server get() = app.server
    private val activity get() = app.activity

    @Test
    fun signUpLeadsToTheFeedAndARestartRestoresTheSession() {
        signUpWithEmail("ann@example.com")
        await { destination() == R.id.create_pet_about_dest }

        await { view<AutoCompleteTextView>(R.id.edit_type).adapter != null }
        type(R.id.edit_type, "Dog")
        // The breed is typed only once the breed field's adapter holds eight entries after the
        // type is entered, so the name is entered against a loaded list rather than an empty one.
        await { view<AutoCompleteTextView>(R.id.edit_breed).adapter?.count == 8 }
        type(R.id.edit_breed, "Beagle")
        type(R.id.edit_name, "Rex")
        click(R.id.btn_next)
        await { destination() == R.id.create_pet_profile_dest }

        type(R.id.edit_username, "rex")
        click(R.id.btn_next)
        await { destination() == R.id.sign_up_complete_dest }
        assertEquals("@rex", view<TextView>(R.id.txt_username).text.toString())
        click(R.id.btn_next)
        // Moves the driver to the activity the last click started, so the assertions below check
        // MainActivity and not the finished sign-up screen.
        app.follow()
        assertMainWithFiveTabs(R.id.search_dest)
        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.feed_tab_dest
        await { destination() == R.id.feed_dest && app.isShown(R.id.banner_new_user) }

        // A second launch keeps the session saved by the sign-up, so it must open MainActivity
        // directly on the feed tab instead of the auth flow.
        app.launch()
        assertMainWithFiveTabs(R.id.feed_dest)
        await { view<View>(R.id.gif_container).visibility == View.GONE }
    }

    @Test
    fun aTakenEmailIsShownOnTheSignUpScreen() {
        val account = """{"name":"Ann","email":"ann@example.com","password":"secret1","type":"pet_owner"}"""
        // Registers the address on the server before the app starts; execute() blocks until the
        // answer arrives, so the app's later sign-up with the same e-mail finds it taken, and
        // close() releases the response.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "users")
            .post(RequestBody.create(MediaType.get("application/json"), account)).build()).execute().close()

        signUpWithEmail("ann@example.com")
        await { view<TextView>(R.id.txt_email_error).visibility == View.VISIBLE }
        assertEquals(R.id.sign_up_with_email_dest, destination())
        assertEquals("This email is already registered.", view<TextView>(R.id.txt_email_error).text.toString())
    }

    /** From the launcher through the welcome screen's sign-up link to the e-mail form, sent. */
    private fun signUpWithEmail(email: String) {
        app.launch()
        assertTrue(activity is AuthActivity)
        app.tapLink(R.id.txt_sign_up)
        await { destination() == R.id.main_sign_up_dest }
        click(R.id.btn_sign_up)
        await { destination() == R.id.sign_up_with_email_dest }
        assertEquals("By signing up, you agree to the End User License Agreement and the Terms of Use",
            view<TextView>(R.id.txt_terms_and_conditions).text.toString())
        type(R.id.edit_name, "Ann")
        type(R.id.edit_email, email)
        type(R.id.edit_password, "secret1")
        click(R.id.btn_sign_up)
    }

    /** After sign-up MainActivity opens on explore, after a restart on the feed. */
    private fun assertMainWithFiveTabs(start: Int) {
        assertTrue(activity is MainActivity)
        await { destination() == start }
        assertEquals(5, view<BottomNavigationView>(R.id.bottom_navigation).menu.size())
    }

    private fun destination() = app.destination()

    private fun <T : View> view(id: Int): T = app.view(id)

    private fun type(id: Int, text: String) = app.type(id, text)

    private fun click(id: Int) = app.click(id)

    private fun await(done: () -> Boolean) = app.await(done = done)
}
