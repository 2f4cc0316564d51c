/*
 * Checks the settings screens end to end under Robolectric. It covers the owner's name and e-mail,
 * the privacy and chat switches, password change, pet and account deletion through mailed links,
 * unblocking, the promise, Facebook friends and invites, phone contacts, and the legal and help
 * pages. Every test starts with openSettings, which signs in, opens the profile tab's settings and
 * taps a path of row titles, found by their text while the list scrolls through its rows. Results
 * are checked on the AppDriver's store, so each action must reach the server side, and mailed
 * links are opened with OkHttp as a mail reader would. The current Facebook token is cleared after
 * every test.
 */
package com.dradavia.zoopix.android

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Parcelable
import android.provider.ContactsContract
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.util.FacebookUtils
import com.dradavia.zoopix.apiserver.Store
import com.dradavia.zoopix.apiserver.UserRecord
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings jobs (ST rows of jobs.md), signed in, from the profile tab's settings button. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun editingTheHumansNameRefusesAnEmptyOneThenSavesIt() {
        // owner gives the human record behind the pet account; the test keeps it to read the saved
        // name.
        val user = app.owner(app.account("ann@example.com", "rex"))
        openSettings("Settings and account info", "Human's name")
        val name = app.view<EditText>(R.id.edit_text)
        // The field first shows the stored name, "Rex's owner", which this test expects the
        // account helper to have set.
        app.await("the saved name") { name.text.toString() == "Rex's owner" }
        app.type(R.id.edit_text, "")
        app.click(R.id.btn_save_profile)
        // The empty name is refused on the client: the field's error is checked right after the
        // click, with no wait.
        assertEquals("This field is required", name.error?.toString())
        app.type(R.id.edit_text, "Ann Smith")
        app.click(R.id.btn_save_profile)
        app.await("the name saved") { user.name == "Ann Smith" }
    }

    @Test
    fun thePrivateAccountAndChatSwitchesReachTheServer() {
        val rex = app.account("ann@example.com", "rex")
        openSettings("Settings and account info")
        // switch() checks that the switch is shown; each await checks the store rather than the
        // switch's state.
        switch("Private account").performClick()
        app.await("the pet private") { rex.isPetPrivate }
        switch("ZooChat enabled").performClick()
        app.await("chat off") { !app.owner(rex).chatEnabled }
    }

    @Test
    fun changePasswordShowsAWrongCurrentPasswordOnItsFieldThenChangesIt() {
        val user = app.owner(app.account("ann@example.com", "rex"))
        openSettings("Settings and account info", "Change password")
        // Waits for the change-password destination before typing into its fields.
        app.await { app.destination() == R.id.settings_change_password_dest }
        // Fills in the current password and the same new password twice, then saves.
        fun save(current: String) {
            app.type(R.id.change_password_current_password, current)
            app.type(R.id.change_password_new_password, "secret2")
            app.type(R.id.change_password_new_password_confirm, "secret2")
            app.click(R.id.btn_change_password_save_password)
        }
        save("wrong1")
        val current = app.view<EditText>(R.id.change_password_current_password)
        app.await("the field's error") { current.error?.toString() == "The password is not correct." }
        // The wrong current password must leave the stored hash equal to the hash of the account's
        // password, secret1.
        assertEquals(Store.hash("secret1"), user.passwordHash)

        save("secret1")
        // Success shows as the current-password field emptied with no error, and only then is the
        // new hash checked.
        app.await("the form cleared") { current.text.isEmpty() && current.error == null }
        assertEquals(Store.hash("secret2"), user.passwordHash)
    }

    @Test
    fun deletingAPetMailsAConfirmationWhoseLinkDeletesIt() {
        val bella = app.pet(app.owner(app.account("ann@example.com", "rex")), "bella")
        openSettings("Manage profile", "Delete a pet")
        // Finds the row holding the "bella" text and taps that row's delete button.
        app.click(rowOf(app.withText("bella")).findViewById<View>(R.id.pet_delete_button))
        app.click(dialog("Delete"))
        awaitDialog("A confirmation was sent to ann@example.com. Follow its link to delete the pet.")
        // Until the link is followed the pet stays in the store; the mailed link does the
        // deleting.
        assertTrue(bella.id in app.store.pets)
        // The link comes from the last mail in the outbox, the confirmation just sent.
        follow(app.store.outbox.last().link)
        assertFalse(bella.id in app.store.pets)
    }

    @Test
    fun deletingTheAccountMailsAConfirmationWhoseLinkDeletesIt() {
        val user = app.owner(app.account("ann@example.com", "rex"))
        openSettings("Settings and account info", "Delete account")
        app.click(R.id.settings_delete_account_button)
        app.click(dialog("Delete"))
        awaitDialog("A confirmation was sent to your email. Follow its link to delete your account.")
        assertTrue(user.id in app.store.users)
        follow(app.store.outbox.last().link)
        assertFalse(user.id in app.store.users)
        // Deleting the account also ends every session, including the one the test signed in with.
        assertTrue(app.store.sessions.isEmpty())
    }

    @Test
    fun unblockingFromTheBlockedListReachesTheServerAndReloadsTheList() {
        val ann = app.owner(app.account("ann@example.com", "rex"))
        // Puts the second owner in the first owner's blocked list before the settings screen loads
        // it.
        app.store.moderation.block(ann.id, app.owner(app.account("bob@example.com", "max")).id)
        openSettings("Friends and followers", "Blocked users")
        // The row's btn_view opens the unblock dialog.
        app.click(rowOf(awaitText("max")).findViewById<View>(R.id.btn_view))
        app.click(dialog("Unblock"))
        app.await("the empty list") { app.view<View>(R.id.empty_blocked_list).isShown }
        assertTrue(app.store.moderation.blockedBy(ann.id).isEmpty())
    }

    @Test
    fun agreeingToThePromiseReachesTheServerAndShowsTheThanksOnReopening() {
        val user = app.owner(app.account("ann@example.com", "rex"))
        openSettings("The ZooPix promise")
        app.await { app.destination() == R.id.settings_zoopix_promise_dest }
        assertFalse(app.view<View>(R.id.txt_thank_you).isShown)
        app.click(R.id.btn_agree)
        app.await("the thanks") { app.view<View>(R.id.txt_thank_you).isShown }
        assertTrue(user.agreedPromise)

        // Going back leaves the promise screen so its row can be tapped again; the reopened screen
        // must read the agreement back from the server.
        app.activity.onBackPressed()
        tap("The ZooPix promise")
        // The lookup is null-safe because the reopened screen may not be inflated yet.
        app.await("the thanks on reopening") { app.activity.findViewById<View>(R.id.txt_thank_you)?.isShown == true }
        assertFalse(app.view<View>(R.id.btn_agree).isShown)
    }

    /**
     * FacebookGraphStandIn is installed as a shadow, and Robolectric instruments the Graph request
     * class so that shadow can answer the friends query.
     */
    @Test
    @Config(shadows = [FacebookGraphStandIn::class], instrumentedPackages = ["com.facebook.GraphRequest"])
    fun followFacebookFriendsLogsInThroughFacebookAndListsTheFriendsOnZooPix() {
        val ann = app.owner(app.account("ann@example.com", "rex"))
        // The friend is a Facebook user whose providerToken equals the id in the friends JSON, so
        // the lookup can link that entry to a user of the app.
        val bob = UserRecord(app.store.nextId(), "Bob", "bob@example.com", "pet_owner", "facebook").apply { providerToken = "fb-bob" }
        app.store.users[bob.id] = bob
        app.pet(bob, "max")
        FacebookGraphStandIn.friends = """[{"id": "fb-bob", "name": "Bob"}]"""
        openSettings("Friends and followers", "Follow Facebook friends")

        // Reads back the login request from the intent the app started for Facebook's activity.
        val login = facebookHandOver()
        val request = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The token carries the app's Facebook id and FACEBOOK_PERMISSIONS, so the login sees
        // every asked permission as granted.
        val token = AccessToken("fb-ann", FacebookSdk.getApplicationId(), "1", FacebookUtils.FACEBOOK_PERMISSIONS, null, null, null, null, null, null)
        // createTokenResult is not public, so it is called through reflection to build a
        // successful result for the request and token.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // receiveResult delivers the result as the answer to the started intent, as Facebook's
        // activity would.
        shadowOf(app.activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        awaitText("max")
        // The friend list must reach the store as contacts: exactly one entry, whose facebookId is
        // "fb-bob".
        assertEquals("fb-bob", app.store.accounts.contacts[ann.id]?.single()?.get("facebookId"))
    }

    @Test
    fun inviteFacebookFriendsHandsTheLinkOverToFacebooksShareDialog() {
        app.account("ann@example.com", "rex")
        openSettings("Friends and followers", "Invite Facebook friends")
        // Only the string form of the share dialog's extras is searched for the invite link.
        assertTrue(facebookHandOver().extras!!.toString().contains("https://petshare.example"))
    }

    @Test
    fun changingTheHumansEmailMailsALinkThatVerifiesTheNewAddress() {
        val user = app.owner(app.account("ann@example.com", "rex"))
        openSettings("Settings and account info", "Human's email")
        val email = app.view<EditText>(R.id.edit_text)
        app.await("the saved address") { email.text.toString() == "ann@example.com" }
        app.type(R.id.edit_text, "ann@")
        app.click(R.id.btn_save_profile)
        // "ann@" fails validation on the client and sets the field's error at once.
        assertEquals("This email address is not valid", email.error?.toString())
        app.type(R.id.edit_text, "ann@pets.example")
        app.click(R.id.btn_save_profile)
        awaitDialog("We sent an email to ann@pets.example. Please follow the link in it.")
        // The address changes at once but stays unverified until the mailed link is followed.
        assertEquals(listOf("ann@pets.example", false), listOf(user.email, user.isEmailVerified))
        // last with a recipient filter picks the verification mail sent to the new address, not
        // any earlier mail.
        follow(app.store.outbox.last { it.to == "ann@pets.example" }.link)
        assertTrue(user.isEmailVerified)
    }

    @Test
    fun thePhonesContactsOnZooPixAreListedToFollowAndTheOthersInvitedByMail() {
        val ann = app.owner(app.account("ann@example.com", "rex"))
        app.account("bob@example.com", "max")
        // READ_CONTACTS is granted up front so no permission prompt stands in the way of the
        // contacts screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // ContactsStandIn is registered under the contacts authority, so every contacts query
        // returns its two rows.
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        openSettings("Friends and followers", "Follow contacts")
        awaitText("max")
        // Both phone contacts are uploaded, member or not; only the member shows up to follow, as
        // its pet "max".
        assertEquals(setOf("bob@example.com", "cy@example.com"), app.store.accounts.contacts[ann.id]!!.map { it["email"] }.toSet())

        app.activity.onBackPressed()
        tap("Invite contacts")
        // Taps the row of the address that has no account, in the invite list.
        app.click(rowOf(awaitText("cy@example.com")))
        // The started activity is a chooser whose EXTRA_INTENT holds the mail intent.
        val mail = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("cy@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun theTermsOpenInTheWebView() {
        app.account("ann@example.com", "rex")
        openSettings("Legal", "Terms and privacy")
        app.follow()
        assertEquals("Terms and privacy", app.text(R.id.txt_toolbar_title))
        // The web view's last loaded URL must be the terms page.
        assertEquals("https://app-site.example/terms-of-use-and-privacy-policy/", shadowOf(app.view<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun theHelpCenterMailsZooPixAndOpensTheFaq() {
        app.account("ann@example.com", "rex")
        openSettings("Help Center", "Email ZooPix")
        // Same chooser pattern: the mail intent is unwrapped from EXTRA_INTENT before its action
        // and recipient are checked.
        val mail = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SENDTO, "support@mail.example"), listOf(mail.action, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))
        tap("FAQ")
        app.follow()
        assertEquals("https://app-site.example/faqs", shadowOf(app.view<WebView>(R.id.webview)).lastLoadedUrl)
    }

    /** The phone's contacts with an e-mail address: a member's and a stranger's. */
    class ContactsStandIn : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with the same two rows, whatever the uri or selection; the row
         * values go into the caller's projection columns in order, address first and then name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            addRow(arrayOf("bob@example.com", "Bob")); addRow(arrayOf("cy@example.com", "Cy"))
        }
        /**
         * Writes are not supported: an insert returns null, and updates and deletes report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Clears the current Facebook token after each test, so the next test does not start logged in
     * to Facebook.
     */
    @After
    fun signOutOfFacebook() = AccessToken.setCurrentAccessToken(null)

    /** Signed in as a new account, the profile tab's settings button, then the rows titled [rows]. */
    private fun openSettings(vararg rows: String) {
        // Android grants the manifest's normal permissions at install; Facebook's SDK checks this one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        app.signedIn("ann@example.com")
        app.click(R.id.profile_tab_dest)
        // The lookup is null-safe because the profile screen may not be inflated yet when the wait
        // begins.
        app.await("the settings button") { app.activity.findViewById<View>(R.id.btn_settings)?.isShown == true }
        app.click(R.id.btn_settings)
        // The titles are tapped in turn, so a path reads as a section first, then the row inside
        // it.
        rows.forEach { tap(it) }
    }

    /** Taps the settings row titled [title]. */
    private fun tap(title: String) = app.click(settingsRow(title).findViewById<View>(R.id.settings_view))

    /**
     * check throws IllegalStateException if the row's switch is not shown.
     */
    private fun switch(title: String): View = settingsRow(title).findViewById<View>(R.id.switch_setting).also { check(it.isShown) }

    /** The settings row titled [title], the list scrolled through its rows until it shows. */
    private fun settingsRow(title: String): View {
        // position counts the failed attempts; each one scrolls to position modulo itemCount, so
        // with 5 rows the attempts go to 0, 1, 2, 3, 4 and then back to 0, and a missing adapter
        // uses 1 as the divisor.
        var position = 0
        return rowOf(awaitText(title) {
            app.activity.findViewById<RecyclerView>(R.id.settings_recycler_view)?.let { list ->
                list.scrollToPosition(position++ % (list.adapter?.itemCount ?: 1))
            }
        })
    }

    /** The shown text view reading [text]; [meanwhile] runs while it is not there. */
    private fun awaitText(text: String, meanwhile: () -> Unit = {}): View {
        var view: View? = null
        app.await("'$text'") {
            // Matches the exact text of a shown TextView.
            view = app.find(app.activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
            if (view == null) meanwhile()
            view != null
        }
        // Once await returns, its last check found the view, so view is set.
        return view!!
    }

    /** The activity the app started last, which must be Facebook's own (login or share). */
    private fun facebookHandOver(): Intent {
        var next: Intent? = null
        // next keeps the first intent it sees, so later checks do not take a further one off the
        // queue.
        app.await("Facebook's activity") { next = next ?: shadowOf(app.activity).nextStartedActivity; next != null }
        assertEquals(FacebookActivity::class.java.name, next!!.component?.className)
        return next!!
    }

    /**
     * Climbs the parents until one is a RecyclerView and returns the child below it, the row; it
     * throws ClassCastException if it reaches a parent that is not a View first.
     */
    private fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

    /**
     * Looks for the text in the latest dialog's window, not in the activity's views.
     */
    private fun dialog(text: String) = app.withText(text, ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * The first lambda builds the failure message from the latest dialog's texts and the latest
     * toast, so a timeout shows what was on screen instead.
     */
    private fun awaitDialog(text: String) = app.awaitMain({ " for a dialog '$text': " + ShadowDialog.getLatestDialog()
        ?.let { app.texts(it.window!!.decorView) } + ", toast: " + ShadowToast.getTextOfLatestToast() }) {
        ShadowDialog.getLatestDialog()?.let { d -> app.find(d.window!!.decorView) { it is TextView && it.text.toString() == text } } != null
    }

    /** Opens a mail's link, as the mail's reader would. */
    private fun follow(link: String) = OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use {
        // The link is requested as it is; a response that is not successful fails the test, and
        // use closes the response.
        assertTrue(it.isSuccessful)
    }
}
