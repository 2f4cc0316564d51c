package com.dradavia.zoopix.android

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.apiserver.CommentRecord
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.PostRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The notification jobs (NT1–NT4), from the bell of the feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh driver and store.
     */
    @get:Rule
    val app = AppDriver()

    /**
     * Set by twoNotifications() or by the test itself. Reading either one before then throws.
     */
    private lateinit var ann: PetRecord
    private lateinit var bob: PetRecord

    private fun twoNotifications() {
        ann = app.account("ann@example.com", "ann")
        bob = app.account("bob@example.com", "bob")
        // The FOLLOW notification goes in before PET_BIRTHDAY, both to ann with bob as the sender.
        app.store.posts.notify(ann, "FOLLOW", "bob started following you.", bob)
        app.store.posts.notify(ann, "PET_BIRTHDAY", "bob has a birthday today!", bob)
    }

    @Test
    fun theBellOpensTheListWhichMarksItRead() {
        twoNotifications()
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        // Fetches row 1, so both seeded rows exist before the count is read.
        app.row(R.id.list_notifications, 1)
        assertEquals(2, app.view<RecyclerView>(R.id.list_notifications).adapter!!.itemCount)
        app.withText("bob started following you.")
        // Opening the list marks every notification in the store as read.
        assertTrue(app.store.posts.notifications.all { it.read })

        app.activity.onBackPressed()
        app.await("the feed") { app.destination() == R.id.feed_dest }
        // Reopening the list after it has marked everything read must still reach the screen.
        app.click(R.id.img_notifications_button)
        app.await("the notifications again") { app.destination() == R.id.notifications_dest }
    }

    @Test
    fun eachRowOpensItsScreen() {
        ann = app.account("ann@example.com", "ann")
        bob = app.account("bob@example.com", "bob")
        app.store.posts.notify(ann, "FOLLOW", "bob started following you.", bob)
        // The post map is changed under the store's lock, as every direct change to it in these
        // tests is made.
        val post = synchronized(app.store.posts) {
            PostRecord(app.store.nextId(), ann, "Rex at the beach", null).also { app.store.posts.posts[it.id] = it }
        }
        // notify() returns a nullable record, so !! is used before the post is attached.
        app.store.posts.notify(ann, "POST_LIKED", "bob licked your post.", bob)!!.post = post
        val comment = synchronized(app.store.posts) {
            CommentRecord(app.store.nextId(), post, bob, "Nice!", null).also { app.store.posts.comments[it.id] = it }
        }
        app.store.posts.notify(ann, "POST_COMMENTED", "bob commented: Nice!", bob)!!.apply { this.post = post; commentId = comment.id }
        app.signedIn("ann@example.com")
        openList()
        // The destinations expected below put the newest notification at row 0, so row 2 is the
        // FOLLOW, which opens bob's profile.
        app.click(app.row(R.id.list_notifications, 2))
        app.await("bob's profile") { app.destination() == R.id.other_profile_dest }
        backToList()
        app.click(app.row(R.id.list_notifications, 1).findViewById<View>(R.id.button_right))
        app.await("the licked post") { app.destination() == R.id.post_detail_dest }
        backToList()
        app.click(app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right))
        app.await("the comments") { app.destination() == R.id.comments_dest }
        // Arriving at the comments is not enough. The list must also have loaded at least one
        // comment.
        app.await("the comments") { app.view<RecyclerView>(R.id.list_comments).adapter?.itemCount ?: 0 > 0 }
    }

    @Test
    fun petShowRowsOpenTheShowItsResultsCommentsOrTheWinnersAward() {
        val rex = app.account("ann@example.com", "rex")
        val show = app.store.posts.currentShow()
        // The entry belongs to the current show, so the ranking and comment rows point into it.
        val entry = app.post(rex, "Rex in the show").apply { showId = show.id }
        with(app.store.posts) {
            notify(rex, "PETSHOW_ENDED", "The last show has its winners.", null)
            notify(rex, "PETSHOW_STARTED", "A new show is open.", null)
            notify(rex, "PETSHOW_PET_RANKING", "Rex is #1 so far.", null)!!.post = entry
            val zoopix = app.account("zoopix@example.com", "zoopix")
            // The mass notification carries the show's id rather than a post.
            notify(rex, "MASS_NOTIFICATION", "Vote for the best pets.", zoopix)!!.showId = show.id
            val comment = synchronized(this) { CommentRecord(app.store.nextId(), entry, zoopix, "Nice!", null).also { comments[it.id] = it } }
            notify(rex, "PETSHOW_POST_COMMENTED", "zoopix commented: Nice!", zoopix)!!.apply { post = entry; commentId = comment.id }
        }
        // As the stand-in makes it when a show closes: the winning pet is its emitter.
        val won = app.store.posts.notify(rex, "PETSHOW_WINNER_1_PLACE", "Rex placed #1 in Pet Show #1!", null)!!
            .apply { post = entry; emitter = rex }
        app.signedIn("ann@example.com")
        openList()
        // The show's status is cached by UserUtils, and the rows are tapped only once it reports
        // an open show.
        app.await("the show's status") { UserUtils.getPetShowStatus(app.activity)?.current?.isOpen == true }
        // Each triple holds a row's text, the control to tap (0 means the row itself) and the
        // screen that must open. The show that has ended opens its winners rather than the feed.
        for ((message, control, screen) in listOf(Triple("A new show is open.", R.id.petshow_notification_container, R.id.petshow_feed_dest),
            Triple("Rex is #1 so far.", 0, R.id.petshow_feed_dest), Triple("Vote for the best pets.", 0, R.id.petshow_feed_dest),
            Triple("The last show has its winners.", R.id.petshow_notification_container, R.id.best_in_show_dest))) {
            tap(message, control)
            app.await(message) { app.destination() == screen }
            backToList()
        }
        tap("zoopix commented: Nice!", R.id.button_right)
        app.await("the entry's comments") { app.destination() == R.id.comments_dest && app.isShown(R.id.list_comments) }
        val comments = app.view<RecyclerView>(R.id.list_comments)
        app.await("the comment") { comments.adapter?.itemCount ?: 0 > 0 }
        // The comment is checked in the last row of the list.
        app.withText("Nice!", app.row(comments, comments.adapter!!.itemCount - 1))
        backToList()
        tap("Rex placed #1 in Pet Show #1!", R.id.notification_container)
        app.await("the award's animation") { app.destination() == R.id.petshow_winner_animation_dest }
        // Opening the award records the winner notification's id as read, and it is the only id
        // recorded.
        assertEquals(listOf(won.id), UserUtils.getWinnerNotificationsRead(app.activity))
    }

    @Test
    fun profileAndFollowRequestRowsOpenTheirScreens() {
        // Both pets are private, so bob's follows stay requests that appear in the follow-request
        // lists.
        val rex = app.account("ann@example.com", "rex").apply { isPetPrivate = true }
        val max = app.pet(app.owner(rex), "max").apply { isPetPrivate = true }
        val bob = app.account("bob@example.com", "bob")
        app.follow(bob, rex)
        app.follow(bob, max)
        with(app.store.posts) {
            notify(rex, "PET_BIRTHDAY", "bob has a birthday today!", bob)
            notify(rex, "MASS_NOTIFICATION", "Meet our new pets.", app.account("zoopix@example.com", "zoopix"))
            notify(rex, "FOLLOW_REQUEST", "bob asked to follow rex.", bob)
            notify(max, "FOLLOW_REQUEST", "bob asked to follow max.", bob)
        }
        app.signedIn("ann@example.com")
        openList()
        tap("bob has a birthday today!", R.id.img_pet_avatar)
        // Both the destination and the shown username are checked, since every profile opens at
        // the same destination.
        app.await("bob's profile") { app.destination() == R.id.other_profile_dest && app.text(R.id.txt_username) == "@bob" }
        backToList()
        tap("Meet our new pets.", 0)
        app.await("the sender's profile") { app.destination() == R.id.other_profile_dest && app.text(R.id.txt_username) == "@zoopix" }
        backToList()
        tap("bob asked to follow rex.", R.id.button_right)
        app.await("rex's follow requests") { app.destination() == R.id.settings_follow_requests_dest }
        // Rex's request list, the current pet's, shows bob's request.
        assertTrue(app.texts(app.row(R.id.list_follow_requests, 0)).contains("bob"))
        backToList()

        // A request to the other pet asks to switch to it first.
        tap("bob asked to follow max.", R.id.button_right)
        // Confirming the dialog switches to max and opens max's request list.
        app.click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        app.await("max's follow requests") { app.destination() == R.id.settings_follow_requests_dest }
        app.await("max current in the stand-in") { app.owner(max).currentPetId == max.id }
        assertEquals(max.id, UserUtils.getCurrentPet(app.activity)?.id)
    }

    private fun openList() {
        app.click(R.id.img_notifications_button)
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
    }

    private fun backToList() {
        app.activity.onBackPressed()
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
    }

    /** Taps the view [control] (0: the row itself) of the notification row showing [message]. */
    private fun tap(message: String, control: Int) {
        val list = app.view<RecyclerView>(R.id.list_notifications)
        app.await("the rows") { list.adapter?.itemCount ?: 0 > 0 }
        // Each row is fetched by index until one shows [message]. If no row shows it, first()
        // throws NoSuchElementException.
        val row = (0 until list.adapter!!.itemCount).asSequence().map { app.row(list, it) }.first { message in app.texts(it) }
        // A control id of 0 means the row itself is clicked.
        app.click(if (control == 0) row else row.findViewById(control))
    }

    @Test
    fun unreadNotificationsShowTheBubbleAfterTheLaunch() {
        twoNotifications()
        app.signedIn("ann@example.com")
        // The bubble appears after launch with no bell tap, because the two notifications are
        // unread.
        app.await("the bubble") { app.view<View>(R.id.notifications_bubble).isShown }
        // The first and second count views each show 1 for the two seeded notifications.
        assertEquals("1", app.view<TextView>(R.id.txt_first_notification_count).text.toString())
        assertEquals("1", app.view<TextView>(R.id.txt_second_notification_count).text.toString())

        // A push broadcasts that there are unread notifications: the bubble counts the new one.
        app.store.posts.notify(ann, "FOLLOW", "cat started following you.", app.account("cat@example.com", "cat"))
        // The broadcast's action and extra name are the strings that the app's receiver matches.
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(
            Intent("unread notifications intent").putExtra("has unread notifications", true))
        // After the broadcast the first count becomes 2 while the second is not checked.
        app.await("the new count") { app.view<TextView>(R.id.txt_first_notification_count).text.toString() == "2" }
    }

    @Test
    fun settingsSaveEachNotificationSwitch() {
        val ann = app.account("ann@example.com", "ann")
        app.signedIn("ann@example.com")
        openSettingsRow(app, "Notifications")
        app.await("the notification settings") { app.destination() == R.id.settings_notifications_dest }
        // A switch toggles on a tap without a click listener of its own.
        app.row(R.id.settings_notifications_recycler_view, 0).findViewById<View>(R.id.switch_setting).performClick()
        app.row(R.id.settings_notifications_recycler_view, 2).findViewById<View>(R.id.switch_setting).performClick()
        // Reads the account's settings under the store's lock and keeps the names whose value is
        // false.
        val settings = { synchronized(app.store.accounts) { app.store.accounts.settingsOf(app.owner(ann).id).filterValues { !it }.keys } }
        // The set must be exactly these two names, so any other switch that was off or changed
        // would fail the check.
        app.await("two switches saved") { settings() == setOf("notificationsSoundsEnabled", "notificationsBirthdayEnabled") }
    }
}

/** Profile tab › settings › "Settings and account info" › the row [title]. */
fun openSettingsRow(app: AppDriver, title: String) {
    app.click(R.id.profile_tab_dest)
    // The settings button is searched for across the whole window and must be shown, not just
    // present in the layout.
    app.await("the settings button") { app.find(app.activity.window.decorView) { it.id == R.id.btn_settings && it.isShown } != null }
    app.click(R.id.btn_settings)
    app.await("the settings") { app.destination() == R.id.main_settings_dest }
    // The click goes to the text's parent, the row view that takes the click, rather than to the
    // text itself.
    app.click(app.withText("Settings and account info").parent as View)
    app.await("the account info") { app.destination() == R.id.settings_account_info_dest }
    // Ends on the click, so the caller waits for the destination of its own row.
    app.click(app.withText(title).parent as View)
}
