/*
 * Covers following under Robolectric. Each test writes accounts and follow rows straight into
 * app.store, signs in, taps through profiles, follower lists, follow requests or the friends
 * settings lists, and then checks both the screen and the store. A follow's status in the store,
 * or its absence, proves that an action reached the server, while counters and button labels prove
 * that the screen refreshed. Rows are found by the username they show, so only the one test that
 * asserts an order depends on list positions.
 */
package com.dradavia.zoopix.android

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.apiserver.FOLLOW_ACCEPTED
import com.dradavia.zoopix.apiserver.PetRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Follows from a pet's profile, its follower list, and follow requests (W1–W6). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FollowJobsTest {
    @get:Rule
    val app = AppDriver()

    /**
     * Writes the follow row directly with ids from the store's own counter, so each test starts
     * from a known follow graph without going through the app.
     */
    private fun follow(follower: PetRecord, pet: PetRecord) = app.store.follows.follow(app.store::nextId, follower, pet)

    @Test
    fun followingAPetCountsAtOnceAndListsItsTwoFollowers() {
        val rex = app.account("ann@example.com", "rex")
        val bo = app.account("bob@example.com", "bo")
        // A third account follows the target beforehand, so the profile starts at one follower and
        // the tap can be seen to raise it from 1 to 2.
        follow(app.account("cy@example.com", "cy"), bo)
        app.signedIn("ann@example.com")
        app.openPetToFollow(0)
        app.await("bo's profile") { app.text(R.id.txt_username) == "@bo" && app.text(R.id.txt_followers_number) == "1" }

        app.click(app.shown<View>(R.id.action_button))
        app.await("the follow") { app.text(R.id.txt_action) == app.activity.getString(R.string.following) }
        assertEquals(FOLLOW_ACCEPTED, app.store.follows.find(rex.id, bo.id)?.status)
        assertEquals("2", app.text(R.id.txt_followers_number))

        app.click(app.shown<View>(R.id.linear_followers))
        val list = app.shown<RecyclerView>(R.id.list_followers)
        app.await("bo's followers") { list.adapter?.itemCount == 2 }
        // The order asserted puts the follower who just tapped first and the earlier follower
        // second.
        assertEquals(listOf("rex", "cy"), (0..1).map { names(app.row(list, it)) })
    }

    @Test
    fun unfollowingFromTheFeedAuthorsProfileAsksFirst() {
        val rex = app.account("ann@example.com", "rex")
        val bo = app.account("bob@example.com", "bo")
        follow(rex, bo)
        app.post(bo, "Bo's ball")
        app.signedIn("ann@example.com")
        openAuthorFromFeed()
        app.await("bo followed") { app.text(R.id.txt_action) == app.activity.getString(R.string.following) && app.text(R.id.txt_followers_number) == "1" }

        // The button reads Following at this point, so the tap opens a dialog, and the follow is
        // dropped only after the Unfollow choice in that latest dialog is clicked.
        app.click(app.shown<View>(R.id.action_button))
        app.click(app.withText(app.activity.getString(R.string.unfollow), ShadowDialog.getLatestDialog().window!!.decorView))
        // The store losing the row and the screen showing Follow with a count of 0 are awaited
        // separately, because the label and counter refresh after the server answers.
        app.await("the unfollow") { app.store.follows.find(rex.id, bo.id) == null }
        app.await("Follow again, one follower less") { app.text(R.id.txt_action) == app.activity.getString(R.string.follow) && app.text(R.id.txt_followers_number) == "0" }
    }

    @Test
    fun anAcceptedRequestLetsTheFollowerSeeThePrivatePetsPosts() {
        val rex = app.account("ann@example.com", "rex")
        val cy = app.account("cy@example.com", "cy")
        // With the pet private, the two follows below are awaited later as requests, and only
        // accepting one gives it FOLLOW_ACCEPTED.
        val bo = app.account("bob@example.com", "bo").apply { isPetPrivate = true }
        follow(rex, bo)
        follow(cy, bo)
        app.post(bo, "Bo's secret garden")
        app.signedIn("bob@example.com")
        friendsSettingsRow("@bo", R.string.settings_list_friends_follow_requests)

        val list = app.shown<RecyclerView>(R.id.list_follow_requests)
        app.await("two requests") { list.adapter?.itemCount == 2 }
        // Maps each shown username to its position, so the test does not depend on which request
        // is listed first.
        val rows = (0..1).associateBy { names(app.row(list, it)) }
        app.click(app.row(list, rows.getValue("rex")).findViewById<View>(R.id.button_accept_follow_request))
        app.await("rex accepted") { app.store.follows.find(rex.id, bo.id)?.status == FOLLOW_ACCEPTED }
        app.await("one request left") { list.adapter?.itemCount == 1 }
        // After the accept the accepted row has left the list, so position 0 holds the other
        // request, and deleting it removes its follow row from the store entirely.
        app.click(app.row(list, 0).findViewById<View>(R.id.button_delete_follow_request))
        app.await("cy rejected") { app.store.follows.find(cy.id, bo.id) == null }

        app.signedIn("ann@example.com")
        openAuthorFromFeed()
        val grid = app.shown<RecyclerView>(R.id.profile_posts)
        app.await("bo's post") { grid.adapter?.itemCount == 1 }
        // find returns null unless a profile_private view is actually shown, so this asserts that
        // an accepted follower does not see the private notice.
        assertNull(app.find(app.activity.window.decorView) { it.id == R.id.profile_private && it.isShown })
    }

    @Test
    fun theSettingsListThePetsYouFollowAndThoseToFollow() {
        val rex = app.account("ann@example.com", "rex")
        val bo = app.account("bob@example.com", "bo")
        follow(rex, bo)
        follow(rex, app.account("cy@example.com", "cy"))
        val dot = app.account("dot@example.com", "dot")
        // Neither of these two extra accounts is followed; the pets-to-follow list is later
        // awaited at two rows, one of which must be dot.
        app.account("eve@example.com", "eve")
        app.signedIn("ann@example.com")
        friendsSettingsRow("@rex", R.string.settings_list_friends_manage_friends)
        val followed = app.shown<RecyclerView>(R.id.list_pets)
        app.await("the two followed pets") { followed.adapter?.itemCount == 2 }
        assertEquals(setOf("bo", "cy"), (0..1).map { names(app.row(followed, it)) }.toSet())

        app.activity.onBackPressed()
        // The back press pops to the friends settings list, and the idle lets that finish before
        // settingsRow searches the next list.
        app.idle()
        settingsRow(R.string.settings_list_friends_pets_to_follow)
        val toFollow = app.shown<RecyclerView>(R.id.list_pets)
        app.await("two pets to follow") { toFollow.adapter?.itemCount == 2 }
        val dotRow = app.row(toFollow, (0..1).first { names(app.row(toFollow, it)) == "dot" })
        // btn_view on a to-follow row follows the pet at once, which the store shows as an
        // accepted follow without any request step.
        app.click(dotRow.findViewById<View>(R.id.btn_view))
        app.await("the follow") { app.store.follows.find(rex.id, dot.id)?.status == FOLLOW_ACCEPTED }
    }

    /**
     * Row layouts differ, so txt_username is tried first and txt_pet_username is the fallback when
     * it is absent.
     */
    private fun names(row: View) = row.findViewById<TextView>(R.id.txt_username)?.text?.toString()
        ?: row.findViewById<TextView>(R.id.txt_pet_username).text.toString()

    private fun openAuthorFromFeed() {
        val list = app.shown<RecyclerView>(R.id.list_posts)
        // Takes the first of the first three feed rows that has a user_container, since not every
        // row carries one; firstNotNullOf throws if none of the three does.
        app.click((0..2).firstNotNullOf { app.row(list, it).findViewById<View>(R.id.user_container) })
        // Also waiting for a non-null username ensures the profile's views exist before callers
        // read them.
        app.await("the author's profile") { app.destination() == R.id.other_profile_dest && app.text(R.id.txt_username) != null }
    }

    /** The profile tab (of [username]), its settings, "Manage friends and followers", then the row [title]. */
    private fun friendsSettingsRow(username: String, title: Int) {
        app.click(R.id.profile_tab_dest)
        app.await("$username's profile") { app.text(R.id.txt_username) == username }
        app.click(app.shown<View>(R.id.btn_settings))
        settingsRow(R.string.settings_manage_friends_and_followers)
        settingsRow(title)
    }

    private fun settingsRow(title: Int) {
        val list = app.shown<RecyclerView>(R.id.settings_recycler_view)
        // A missing adapter counts as zero rows, so the wait goes on until the settings are bound.
        app.await("the settings") { (list.adapter?.itemCount ?: 0) > 0 }
        val text = app.activity.getString(title)
        // Scans every row for a TextView whose text equals the resolved title, so the click does
        // not rely on row positions; first throws NoSuchElementException when no row matches.
        val position = (0 until list.adapter!!.itemCount).first { p -> app.find(app.row(list, p)) { (it as? TextView)?.text?.toString() == text } != null }
        app.click(app.row(list, position).findViewById<View>(R.id.settings_view))
    }
}
