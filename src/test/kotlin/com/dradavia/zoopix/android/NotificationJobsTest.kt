package com.dradavia.zoopix.android

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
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

/** The notification jobs (NT1–NT4), from the bell of the feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationJobsTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var ann: PetRecord
    private lateinit var bob: PetRecord

    private fun twoNotifications() {
        ann = app.account("ann@example.com", "ann")
        bob = app.account("bob@example.com", "bob")
        app.store.posts.notify(ann, "FOLLOW", "bob started following you.", bob)
        app.store.posts.notify(ann, "PET_BIRTHDAY", "bob has a birthday today!", bob)
    }

    @Test
    fun theBellOpensTheListWhichMarksItRead() {
        twoNotifications()
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        app.row(R.id.list_notifications, 1)
        assertEquals(2, app.view<RecyclerView>(R.id.list_notifications).adapter!!.itemCount)
        app.withText("bob started following you.")
        assertTrue(app.store.posts.notifications.all { it.read })

        app.activity.onBackPressed()
        app.await("the feed") { app.destination() == R.id.feed_dest }
        app.click(R.id.img_notifications_button)
        app.await("the notifications again") { app.destination() == R.id.notifications_dest }
    }

    @Test
    fun eachRowOpensItsScreen() {
        ann = app.account("ann@example.com", "ann")
        bob = app.account("bob@example.com", "bob")
        app.store.posts.notify(ann, "FOLLOW", "bob started following you.", bob)
        val post = synchronized(app.store.posts) {
            PostRecord(app.store.nextId(), ann, "Rex at the beach", null).also { app.store.posts.posts[it.id] = it }
        }
        app.store.posts.notify(ann, "POST_LIKED", "bob licked your post.", bob)!!.post = post
        val comment = synchronized(app.store.posts) {
            CommentRecord(app.store.nextId(), post, bob, "Nice!", null).also { app.store.posts.comments[it.id] = it }
        }
        app.store.posts.notify(ann, "POST_COMMENTED", "bob commented: Nice!", bob)!!.apply { this.post = post; commentId = comment.id }
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        app.click(app.row(R.id.list_notifications, 2))
        app.await("bob's profile") { app.destination() == R.id.other_profile_dest }

        app.activity.onBackPressed()
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        app.click(app.row(R.id.list_notifications, 1).findViewById<View>(R.id.button_right))
        app.await("the licked post") { app.destination() == R.id.post_detail_dest }

        app.activity.onBackPressed()
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        app.click(app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right))
        app.await("the comments") { app.destination() == R.id.comments_dest }
        app.await("the comments") { app.view<RecyclerView>(R.id.list_comments).adapter?.itemCount ?: 0 > 0 }
    }

    @Test
    fun unreadNotificationsShowTheBubbleAfterTheLaunch() {
        twoNotifications()
        app.signedIn("ann@example.com")
        app.await("the bubble") { app.view<View>(R.id.notifications_bubble).isShown }
        assertEquals("1", app.view<TextView>(R.id.txt_first_notification_count).text.toString())
        assertEquals("1", app.view<TextView>(R.id.txt_second_notification_count).text.toString())

        // A push broadcasts that there are unread notifications: the bubble counts the new one.
        app.store.posts.notify(ann, "FOLLOW", "cat started following you.", app.account("cat@example.com", "cat"))
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(
            Intent("unread notifications intent").putExtra("has unread notifications", true))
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
        val settings = { synchronized(app.store.accounts) { app.store.accounts.settingsOf(app.owner(ann).id).filterValues { !it }.keys } }
        app.await("two switches saved") { settings() == setOf("notificationsSoundsEnabled", "notificationsBirthdayEnabled") }
    }
}

/** Profile tab › settings › "Settings and account info" › the row [title]. */
fun openSettingsRow(app: AppDriver, title: String) {
    app.click(R.id.profile_tab_dest)
    app.await("the settings button") { app.find(app.activity.window.decorView) { it.id == R.id.btn_settings && it.isShown } != null }
    app.click(R.id.btn_settings)
    app.await("the settings") { app.destination() == R.id.main_settings_dest }
    app.click(app.withText("Settings and account info").parent as View)
    app.await("the account info") { app.destination() == R.id.settings_account_info_dest }
    app.click(app.withText(title).parent as View)
}
