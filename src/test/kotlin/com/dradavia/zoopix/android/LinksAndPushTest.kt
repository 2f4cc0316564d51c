package com.dradavia.zoopix.android

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.service.ZoopixFirebaseMessagingService
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.apiserver.CommentRecord
import com.dradavia.zoopix.apiserver.PostRecord
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Shared links and pushes, delivered as Android delivers them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LinksAndPushTest {
    @get:Rule
    val app = AppDriver()
    private val context get() = RuntimeEnvironment.getApplication()

    /** DL1: a profile link starts MainActivity (cold) on the pet's profile. */
    @Test
    fun aProfileLinkOpensTheProfileOnAColdStart() {
        app.account("ann@example.com", "rex")
        val max = app.account("bob@example.com", "max")
        linkOpens("/p/profile/${max.id}", R.id.other_profile_dest)
        app.await { app.find(app.activity.window.decorView) { it is TextView && it.isShown && it.text.contains("max") } != null }
    }

    /** DL1: a profile link with an unknown hash leaves the feed shown, its spinner gone. */
    @Test
    fun anUnknownProfileLinkLeavesTheFeedWithoutItsSpinner() {
        app.account("ann@example.com", "rex")
        linkOpens("/p/profile/nohash", R.id.feed_dest)
        app.await("the feed without its spinner") { app.isShown(R.id.feed_header) && !app.isShown(R.id.progress_container) }
    }

    /** DL3: a pet show entry's link opens the entry of the running show on a cold start. */
    @Test
    fun aPetShowLinkOpensTheEntryOnAColdStart() {
        val rex = app.account("ann@example.com", "rex")
        val entry = PostRecord(app.store.nextId(), rex, "Nap", "petshow")
        synchronized(app.store.posts) { entry.showId = app.store.posts.currentShow().id; app.store.posts.posts[entry.id] = entry }
        linkOpens("/p/petshow-post/${entry.hash}", R.id.petshow_post_detail_dest)
        app.await("the entry") { app.isShown(R.id.txt_petshow_post_options) }
        app.withText("Nap")
    }

    /** DL4: a zootivity link opens it in explore on a cold start. */
    @Test
    fun aZootivityLinkOpensItInExploreOnAColdStart() {
        app.account("ann@example.com", "rex")
        linkOpens("/p/zootivity/101", R.id.explore_filter_dest)
    }

    /** DL2 while running: an unknown post link shows the post screen's not-found state. */
    @Test
    fun anUnknownPostLinkShowsNotFound() {
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        deliver(link("/p/post/nohash"))
        app.await("not found") { app.destination() == R.id.post_detail_dest && app.view<View>(R.id.post_not_found).isShown }
    }

    /** DL5, NT6: a chat push tapped while MainActivity runs opens the chat. */
    @Test
    fun aChatPushOpensTheChatWhileTheAppRuns() {
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        push("sendbird" to """{"channel":{"channel_url":"chat-1"},"data":"{\"sender\":{\"name\":\"max\"}}"}""", "message" to "hi")
        deliver(shadowOf(app.activity).nextStartedActivity)
        app.await("the chat") { next?.component?.className == GroupChannelActivity::class.java.name }
        assertEquals("chat-1", next!!.getStringExtra("GROUP_CHANNEL_URL"))
    }

    /** NT5: an app push refreshes the feed's bell while the app runs; in the background it is posted as a notification. */
    @Test
    fun anAppPushRefreshesTheBellOrIsPostedInTheBackground() {
        val ann = app.account("ann@example.com", "ann")
        app.signedIn("ann@example.com")
        app.store.posts.notify(ann, "FOLLOW", "bob started following you.", app.account("bob@example.com", "bob"))
        val message = RemoteMessage(Bundle().apply { putString("title", "New follower"); putString("type", "FOLLOW") })
        val service = Robolectric.setupService(ZoopixFirebaseMessagingService::class.java)
        service.onMessageReceived(message)
        app.await("the bubble") { app.isShown(R.id.notifications_bubble) }
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(0, notifications.size())
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        service.onMessageReceived(message)
        assertEquals("New follower", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    /** NT7: the push token reaches the stand-in at sign-in and leaves it at the settings' log out. */
    @Test
    fun thePushTokenIsRegisteredAtSignInAndRemovedAtLogout() {
        Robolectric.setupService(ZoopixFirebaseMessagingService::class.java).onNewToken("fcm-1")
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        assertEquals(listOf("fcm-1"), app.store.accounts.devices.map { it.token })
        app.click(R.id.profile_tab_dest)
        app.await("settings") { app.activity.findViewById<View>(R.id.btn_settings)?.isShown == true }
        app.click(R.id.btn_settings)
        app.await { app.destination() == R.id.main_settings_dest }
        app.click(tappable(app.withText("Log out")))
        app.follow()
        assertTrue(app.activity is AuthActivity)
        assertEquals(emptyList<Any>(), app.store.accounts.devices)
    }

    /** NT8: a tapped comment push, with the app in the background, opens the post's comments (the rows are issue 24's). */
    @Test
    fun aCommentPushOpensTheComments() {
        val rex = app.account("ann@example.com", "rex")
        val max = app.account("bob@example.com", "max")
        val post = PostRecord(app.store.nextId(), rex, "Walk", "general")
        val comment = CommentRecord(app.store.nextId(), post, max, "Nice walk!", null)
        synchronized(app.store.posts) { app.store.posts.posts[post.id] = post; app.store.posts.comments[comment.id] = comment }
        app.signedIn("ann@example.com")
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        push("title" to "Max commented", "type" to "POST_COMMENTED", "postId" to "${post.id}", "posterPetId" to "${rex.id}",
            "posterUserId" to "${rex.ownerId}", "commentId" to "${comment.id}")
        app.follow()
        app.await("the comments") { app.destination() == R.id.comments_dest }
        app.withText("Walk")
    }

    private var next: Intent? = null
        get() = field ?: shadowOf(app.activity).nextStartedActivity.also { field = it }

    /** Signed in as ann@example.com, MainActivity started cold by the link [path] shows the screen [screen]. */
    private fun linkOpens(path: String, screen: Int) {
        app.signIn("ann@example.com")
        coldStart(path)
        app.await("the screen of $path") { app.destination() == screen }
    }

    /** MainActivity started (not running before) by the link. */
    private fun coldStart(path: String) {
        app.activity = Robolectric.buildActivity(MainActivity::class.java, link(path)).setup().get()
    }

    /** A shared link as the browser hands it to the manifest's handler. */
    private fun link(path: String): Intent {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + context.getString(R.string.share_host) + path))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return view.setClassName(context, context.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
    }

    /** The running singleTop activity gets the intent as Android hands it on: paused, onNewIntent, resumed. */
    private fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(app.activity)
        callActivityOnNewIntent(app.activity, intent)
        callActivityOnResume(app.activity)
        app.idle()
    }

    /** A push from Firebase, then a tap on the notification it posted. */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        Robolectric.setupService(ZoopixFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).allNotifications.last().contentIntent.send()
    }

    private fun tappable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }
}
