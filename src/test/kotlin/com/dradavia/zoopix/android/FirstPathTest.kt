package com.dradavia.zoopix.android

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first path from the launcher, on a fresh install, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FirstPathTest {
    @get:Rule
    val standIn = ApiStandInRule()
    private val server get() = standIn.server
    private lateinit var activity: Activity

    @Test
    fun signUpLeadsToTheFeedAndARestartRestoresTheSession() {
        signUpWithEmail("ann@example.com")
        await { destination() == R.id.create_pet_about_dest }

        await { view<AutoCompleteTextView>(R.id.edit_type).adapter != null }
        type(R.id.edit_type, "Dog")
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
        follow()
        assertMainWithFiveTabs(R.id.search_dest)

        launch()
        assertMainWithFiveTabs(R.id.feed_dest)
        await { view<View>(R.id.gif_container).visibility == View.GONE }
    }

    @Test
    fun aTakenEmailIsShownOnTheSignUpScreen() {
        val account = """{"name":"Ann","email":"ann@example.com","password":"secret1","type":"pet_owner"}"""
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "users")
            .post(RequestBody.create(MediaType.get("application/json"), account)).build()).execute().close()

        signUpWithEmail("ann@example.com")
        await { view<TextView>(R.id.txt_email_error).visibility == View.VISIBLE }
        assertEquals(R.id.sign_up_with_email_dest, destination())
        assertEquals("This email is already registered.", view<TextView>(R.id.txt_email_error).text.toString())
    }

    /** From the launcher through the welcome screen's sign-up link to the e-mail form, sent. */
    private fun signUpWithEmail(email: String) {
        launch()
        assertTrue(activity is AuthActivity)
        val link = view<TextView>(R.id.txt_sign_up)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        await { destination() == R.id.main_sign_up_dest }
        click(R.id.btn_sign_up)
        await { destination() == R.id.sign_up_with_email_dest }
        type(R.id.edit_name, "Ann")
        type(R.id.edit_email, email)
        type(R.id.edit_password, "secret1")
        click(R.id.btn_sign_up)
    }

    /** SplashActivity as the launcher starts it, then the activity it hands on to. */
    private fun launch() {
        activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        follow()
    }

    private fun follow() {
        var next = shadowOf(activity).nextStartedActivity
        await { next = next ?: shadowOf(activity).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next!!.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(type, next).setup().get()
    }

    /** After sign-up MainActivity opens on explore, after a restart on the feed. */
    private fun assertMainWithFiveTabs(start: Int) {
        assertTrue(activity is MainActivity)
        await { destination() == start }
        assertEquals(5, view<BottomNavigationView>(R.id.bottom_navigation).menu.size())
    }

    private fun destination() = NavigatorUtils.currentController?.currentDestination?.id

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    private fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The visible texts under [v], for the message of a wait that timed out. */
    private fun texts(v: View): String = if (!v.isShown) "" else ((v as? TextView)?.text?.let { " '$it'" } ?: "") +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { texts(g.getChildAt(it)) } } ?: "")

    private fun await(done: () -> Boolean) =
        standIn.awaitMain({ " on ${activity.javaClass.simpleName}" + texts(activity.window.decorView) }, done)
}
