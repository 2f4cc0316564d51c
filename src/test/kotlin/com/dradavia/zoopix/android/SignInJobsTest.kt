/*
 * Runs the signed-out flows from the launcher under Robolectric: e-mail login, Facebook and Google
 * sign-up and login, password reset, pet creation resumed after a restart, the session refresh on
 * start, and logout. For Facebook and Google, facebookAnswers and googleAnswers take the intent
 * the app started for result and deliver a successful answer built in the test, after which the
 * app's own handling runs. Each test then checks the screen or activity reached and the AppDriver
 * store's records, such as the created user, the sessions or the outbox.
 */
package com.dradavia.zoopix.android

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.util.FacebookUtils
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.apiserver.Store
import com.dradavia.zoopix.apiserver.UserRecord
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in jobs from the launcher, signed out: e-mail, Facebook, Google, password reset, a restart (A1–A4, A6, A8, A9). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SignInJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun emailLoginRefusesAWrongPasswordThenOpensTheFeed() {
        app.account("ann@example.com", "rex")
        app.emailLogin("ann@example.com", "wrong1")
        // A wrong password is shown in txt_password_error and keeps the user on the login screen,
        // where the right one is typed next.
        app.await { app.view<TextView>(R.id.txt_password_error).text.toString() == "The password is not correct." }

        app.type(R.id.edit_password, "secret1")
        app.click(R.id.btn_login)
        app.follow()
        assertTrue(app.activity is MainActivity)
        app.await { app.destination() == R.id.feed_dest }
    }

    @Test
    fun facebookLoginOfANewPersonConfirmsTheNameAndSignsUpToPetCreation() {
        // providerProfiles maps the Facebook token to the name and e-mail that the server reports
        // for it.
        app.store.providerProfiles["fb-ann"] = "Ann Smith" to "ann@example.com"
        toLoginScreen()
        app.click(R.id.img_facebook_btn)
        facebookAnswers("fb-ann")
        app.await { app.destination() == R.id.sign_up_with_facebook_dest }
        // The name field is prefilled from that provider profile.
        assertEquals("Ann Smith", app.view<EditText>(R.id.edit_name).text.toString())

        app.click(R.id.btn_sign_up)
        app.await { app.destination() == R.id.create_pet_about_dest }
        // single() asserts that the sign-up created exactly one user.
        val user = app.store.users.values.single()
        assertEquals(listOf("Ann Smith", "ann@example.com", "facebook", "pet_owner", "fb-ann"),
            listOf(user.name, user.email, user.provider, user.type, user.providerToken))
    }

    @Test
    fun googleSignUpOfANewBusinessGoesToTheBusinessSteps() {
        app.launch()
        app.tapLink(R.id.txt_sign_up)
        app.await { app.destination() == R.id.main_sign_up_dest }
        app.click(R.id.img_google_btn)
        googleAnswers("g-shop", "Pet Shop")
        // Google sign-up lands on the same sign_up_with_facebook destination as the Facebook flow.
        app.await { app.destination() == R.id.sign_up_with_facebook_dest }
        assertEquals("Pet Shop", app.view<EditText>(R.id.edit_name).text.toString())
        // Setting isChecked directly turns on the business switch, which must make the new user a
        // business_owner.
        app.view<SwitchCompat>(R.id.switch_is_business).isChecked = true

        app.click(R.id.btn_sign_up)
        app.await { app.destination() == R.id.create_business_about_dest }
        val user = app.store.users.values.single()
        assertEquals(listOf("google", "business_owner", "g-shop"), listOf(user.provider, user.type, user.providerToken))
        // The app must also remember that the login went through Google.
        assertTrue(UserUtils.getLoggedInWithGoogle(app.activity))
    }

    @Test
    fun googleLoginOfAKnownAccountOpensTheFeed() {
        // A Google user with a pet, whose providerToken matches the token in the answer, so the
        // login finds this user instead of signing up a new one.
        val user = UserRecord(app.store.nextId(), "Bob", "bob@example.com", "pet_owner", "google").apply { providerToken = "g-bob" }
        app.store.users[user.id] = user
        app.pet(user, "max")
        toLoginScreen()
        app.click(R.id.img_google_btn)
        googleAnswers("g-bob", "Bob")
        app.follow()
        assertTrue(app.activity is MainActivity)
        app.await { app.destination() == R.id.feed_dest }
        // The pet stored as current must be the user's only pet.
        assertEquals("max", UserUtils.getCurrentPet(app.activity)?.username)
    }

    @Test
    fun aForgottenPasswordSendsTheResetMail() {
        app.account("ann@example.com", "rex")
        toLoginScreen()
        app.click(R.id.btn_login)
        app.await { app.destination() == R.id.login_with_email_dest }
        app.click(R.id.txt_forgot_password)
        app.await { app.destination() == R.id.forgot_password_dest }
        app.type(R.id.edit_email, "ann@example.com")
        app.click(R.id.btn_send)
        app.await { app.destination() == R.id.email_sent_dest }
        // The outbox must hold exactly this one mail, checked by recipient and subject.
        assertEquals(listOf("ann@example.com" to "Reset your password"), app.store.outbox.map { it.to to it.subject })
    }

    /** A pet owner who signs in with no pet yet makes one; a restart before that asks again (the stored user type). */
    @Test
    fun aPetOwnerWithoutAPetIsAskedForOneAgainAfterARestart() {
        // A pet-owner user with a password but no pet, put straight into the store.
        val user = UserRecord(app.store.nextId(), "Ann", "ann@example.com", "pet_owner", "local")
        user.passwordHash = Store.hash("secret1")
        app.store.users[user.id] = user
        app.emailLogin("ann@example.com")
        app.await { app.destination() == R.id.create_pet_about_dest }

        // launch starts again from the launcher; the stored user type must bring back pet creation
        // inside AuthActivity.
        app.launch()
        assertTrue(app.activity is AuthActivity)
        app.await { app.destination() == R.id.create_pet_about_dest }
    }

    /** The start refreshes the stored session: the login's token is replaced and no longer accepted. */
    @Test
    fun theStartRefreshesTheSessionToken() {
        app.account("ann@example.com", "rex")
        app.signIn("ann@example.com")
        // The token stored in the app's preferences right after signIn.
        val first = Preference_Prefs.getInstance(RuntimeEnvironment.getApplication()).getToken()
        app.launch()
        assertTrue(app.activity is MainActivity)
        val now = Preference_Prefs.getInstance(RuntimeEnvironment.getApplication()).getToken()
        assertNotEquals(first, now)
        // The stored token has changed, and the store keeps only the new session, so the first
        // token is no longer accepted.
        assertEquals(setOf(now), app.store.sessions.keys)
    }

    @Test
    fun logOutFromSettingsEndsTheSession() {
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        // Selects the profile tab by setting the bottom navigation's selected item directly.
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        app.await { app.view<View>(R.id.btn_settings).isShown }
        app.click(R.id.btn_settings)
        app.await { app.destination() == R.id.main_settings_dest }
        val rows = app.view<RecyclerView>(R.id.settings_recycler_view)
        app.await { rows.adapter != null }
        // Takes the last settings row; withText is used to check that the row reads "Log out"
        // before it is tapped.
        val row = app.row(R.id.settings_recycler_view, rows.adapter!!.itemCount - 1)
        app.withText("Log out", row)
        app.click(row.findViewById<View>(R.id.settings_view))
        app.follow()
        assertTrue(app.activity is AuthActivity)
        // After logout there must be no stored token in the preferences and no session left in the
        // store.
        assertEquals(null, Preference_Prefs.getInstance(app.activity).getToken())
        assertTrue(app.store.sessions.isEmpty())
    }

    /** The welcome screen's log-in link, to the main login screen. */
    private fun toLoginScreen() {
        app.launch()
        app.tapLink(R.id.txt_log_in)
        app.await { app.destination() == R.id.main_log_in_dest }
    }

    /** Facebook's login activity, started by the app, answers with a token for [token] that grants what was asked. */
    private fun facebookAnswers(token: String) {
        // startedForResult finds the intent the app started for Facebook's activity.
        val started = app.startedForResult { it.component?.className == FacebookActivity::class.java.name }
        val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The token uses the app's Facebook application id, "fb-user" as the user id, the
        // requested FACEBOOK_PERMISSIONS and WEB_VIEW as its source.
        val accessToken = AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", FacebookUtils.FACEBOOK_PERMISSIONS,
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // createTokenResult is not public, so reflection builds the success result for the started
        // request.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, accessToken) as Parcelable
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        // idle runs the app's queued handling of the result before the caller checks the screen.
        app.idle()
    }

    /** Google's sign-in activity, started by the app, answers with an account holding the id token [token]. */
    private fun googleAnswers(token: String, name: String) {
        val started = app.startedForResult { it.component?.className == SignInHubActivity::class.java.name }
        val account = GoogleSignInAccount.zaa("""{"tokenId":"$token","displayName":"$name","email":"x@example.com",
            "expirationTime":"${Long.MAX_VALUE / 1000}","grantedScopes":[],"obfuscatedIdentifier":"$token"}""")
        // The account travels as the googleSignInAccount extra of the result data.
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        app.idle()
    }
}
