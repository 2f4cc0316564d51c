/*
 * Drives the app under Robolectric through the AppDriver and LogCapture rules and checks what
 * happens at start-up and on refused calls: which screen a stored session resumes on, the bottom
 * bar coming back after the new-post tab, a refused pet or session, and the share chooser's
 * callback. Each test seeds an account with app, changes app.store to bring about a state, clicks
 * through the app and waits with app.await. It then asserts on the destination, on what UserUtils
 * has stored, or on the analytics lines held by log.
 */
package com.dradavia.zoopix.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: the stored session, the main shell, and the network layer's answers to refused calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class StartJobsTest {
    @get:Rule
    val app = AppDriver()
    /**
     * A getter, so each read asks RuntimeEnvironment for the current Application instead of
     * keeping one from when the instance was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the log messages that the analytics assertions search by prefix and suffix.
     */
    @get:Rule
    val log = LogCapture()

    /** S2, S3, AN3, AN6: a pet owner without a pet logs in, quits, and starts again on the create-profile screen. */
    @Test
    fun aLoginWithoutAPetResumesProfileCreationAfterARestart() {
        val pet = app.account("ann@example.com", "rex")
        val owner = app.owner(pet)
        // Removing the pet and clearing currentPetId happen in one locked block, so no request
        // sees an owner whose current pet is missing and the login has to lead to pet creation.
        synchronized(app.store) { app.store.pets.remove(pet.id); owner.currentPetId = null }
        app.emailLogin("ann@example.com")
        app.await { app.destination() == R.id.create_pet_about_dest }
        // The login itself must have been tracked as a successful e-mail login before the restart.
        assertTrue(log.messages.any { it.startsWith("Analytics - trackLogin method: Email success: true") })

        // The restart: coming back to AuthActivity and create-pet shows the resume comes from the
        // stored session, not from the screen left open.
        app.launch()
        assertTrue(app.activity is AuthActivity)
        app.await { app.destination() == R.id.create_pet_about_dest }
        // The stored user type and user id must survive the restart unchanged.
        assertEquals(UserRequest.Companion.UserType.PET_OWNER, UserUtils.getUserType(context))
        assertEquals(owner.id, UserUtils.getUser(context)?.id)
    }

    /** S5: leaving the new-post tab gives the bottom bar back. */
    @Test
    fun theBottomBarComesBackAfterTheNewPostTab() {
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        // Looked up before leaving the feed, so the same View instance is checked while hidden and
        // again after.
        val bar = app.view<View>(R.id.bottom_navigation)
        app.click(R.id.new_post_tab_dest)
        app.await { app.destination() == R.id.new_post_dest }
        assertEquals(View.GONE, bar.visibility)
        app.click(R.id.btn_new_post_toolbar_left)
        app.await("the bottom bar") { bar.visibility == View.VISIBLE }
        assertEquals(R.id.feed_dest, app.destination())
    }

    /** S8: a call refused for the current pet, which is gone, makes the owner's other pet current. */
    @Test
    fun aRefusedPetGivesWayToTheOwnersOtherPet() {
        // Both pets belong to one owner, so once rex is gone max is the only pet left to switch
        // to.
        val rex = app.account("ann@example.com", "rex")
        val max = app.pet(app.owner(rex), "max")
        app.signedIn("ann@example.com")
        // Deleted after sign-in, so the app still holds rex as current and the profile tab's call
        // for it is refused.
        synchronized(app.store) { app.store.pets.remove(rex.id) }
        app.click(R.id.profile_tab_dest)
        // The switch must show both in the app's stored current pet and in the store's owner
        // record.
        app.await("max to be current") { UserUtils.getCurrentPet(context)?.id == max.id }
        app.await("the switch in the stand-in") { app.owner(max).currentPetId == max.id }
    }

    /** A8 (forced): a call refused for the session logs out to the welcome screen. */
    @Test
    fun aRefusedSessionLogsOut() {
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        // Closing the stored token in the store makes the next call the profile tab makes be
        // refused for the session.
        app.store.closeSession(UserUtils.getToken(context)!!)
        app.click(R.id.profile_tab_dest)
        app.follow()
        assertTrue(app.activity is AuthActivity)
        // Logging out must also clear the stored token.
        assertEquals(null, UserUtils.getToken(context))
    }

    /** NT9: the share chooser's callback reaches ShareReceiver, which records the app chosen. */
    @Test
    fun theChosenShareTargetIsRecorded() {
        val rex = app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        app.click(R.id.profile_tab_dest)
        app.await("settings") { app.activity.findViewById<View>(R.id.btn_settings)?.isShown == true }
        app.click(R.id.btn_settings)
        app.await { app.destination() == R.id.main_settings_dest }
        app.click(tappable(app.withText(context.getString(R.string.settings_manage_profile))))
        app.await("share profile") { app.find(app.activity.window.decorView) { it is TextView && it.isShown && it.text == "Share profile" } != null }
        app.click(tappable(app.withText("Share profile")))
        val fragments = (app.activity as AppCompatActivity).supportFragmentManager
        app.await("the share options") { fragments.findFragmentByTag("share dialog") != null }
        app.click((fragments.findFragmentByTag("share dialog") as DialogFragment).requireDialog().findViewById<View>(R.id.txt_more_share_options))
        var chooser: Intent? = null
        // chooser ?: keeps the first intent found, because nextStartedActivity takes it off
        // Robolectric's queue and a later poll would read null.
        app.await("the chooser") { chooser = chooser ?: shadowOf(app.activity).nextStartedActivity; chooser != null }
        // The chooser's callback: SDK 35 keeps it under EXTRA_CHOOSER_RESULT_INTENT_SENDER.
        val callback = chooser!!.extras!!.run { keySet().map { get(it) } }.filterIsInstance<IntentSender>().single()
        // Sends back what the system would report as the chosen app; ComponentName prints as
        // ComponentInfo{package/class}, the text the next line looks for.
        callback.sendIntent(context, 0,
            Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.twitter.android", "Composer")), null, null)
        app.await("the share") { log.messages.any { it.startsWith("Analytics - trackShare method: ComponentInfo{com.twitter.android/Composer}") } }
        // The tracked content id has to name the profile that was shared, rex's.
        assertTrue(log.messages.any { it.endsWith("contentId: pet-profile-id-${rex.id}") })
    }

    /**
     * Walks from v up through its parents to the first view with a click listener, for example
     * from a row's label to the row; first throws when no view on the way has one.
     */
    private fun tappable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }
}
