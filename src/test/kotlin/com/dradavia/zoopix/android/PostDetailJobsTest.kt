/*
 * Exercises a post's detail screen through AppDriver: notifications that open posts, lickers,
 * editing, deleting, licks, follows, blocks and tag removal. Each test writes accounts and posts
 * into app.store first, signs in, then taps and waits on conditions read from the screen or the
 * store. openTaggedPost builds kit's post with a tag of rex, adds a notification for rex, signs
 * ann in and opens the post. The tests that use it start from that detail screen.
 * openFirstNotification is the shared way in from the notifications button.
 */
package com.dradavia.zoopix.android

import android.content.DialogInterface
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.dradavia.zoopix.apiserver.CommentRecord
import com.dradavia.zoopix.apiserver.PetRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A post's detail, its lickers, editing and deleting your own posts (D2, D3, D4, D5, D7, D8, D9, L1-L4), and blocking its author. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PostDetailJobsTest {
    /**
     * The annotation goes on the getter so JUnit sees the rule on a public member.
     */
    @get:Rule
    val app = AppDriver()

    @Test
    fun aLickNotificationOpensYourPostWhoseLickersAndCaptionYouSee() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        val post = app.post(rex, "Rex at the beach")
        // Both the author and kit lick the post before it is opened.
        post.lickers += listOf(rex.id, kit.id)
        // notify returns a nullable notification; the post is attached to it so the notification
        // opens this post.
        app.store.posts.notify(rex, "POST_LIKED", "kit licked your post.", kit)!!.post = post
        app.signedIn("ann@example.com")
        openFirstNotification()
        app.await("the post") { app.destination() == R.id.post_detail_dest && app.isShown(R.id.txt_likes_count) }

        app.click(R.id.txt_likes_count)
        // Waits until some text in the list reads kit, since the rows load after navigation.
        app.await("the lickers") { app.destination() == R.id.lickers_dest && app.find(app.view(R.id.list_lickers)) { it is TextView && it.text.toString() == "kit" } != null }
        app.withText("kit", app.row(R.id.list_lickers, 0))
        // kit's row shows an action.
        assertTrue(app.row(R.id.list_lickers, 0).findViewById<View>(R.id.txt_action).isShown)
        // The second row is rex, the signed-in pet itself, and shows no action.
        assertTrue(!app.row(R.id.list_lickers, 1).findViewById<View>(R.id.txt_action).isShown)
        // Back returns from the lickers to the post.
        app.activity.onBackPressed()

        app.await("the post") { app.destination() == R.id.post_detail_dest }
        app.click(R.id.txt_post_options)
        app.menuItem(R.id.post_option_edit)
        app.await("the editor") { app.destination() == R.id.edit_post_dest }
        app.type(R.id.edit_title, "Rex at the lake")
        app.click(R.id.btn_save_edit)
        app.await("the post") { app.destination() == R.id.post_detail_dest }
        // The edit is read back from the store's post object.
        assertEquals("Rex at the lake", post.title)
    }

    @Test
    fun aPostIsDeletedFromYourProfilesList() {
        val rex = app.account("ann@example.com", "rex")
        app.post(rex, "First")
        val second = app.post(rex, "Second")
        app.signedIn("ann@example.com")
        // The profile tab is chosen by setting the selected item directly.
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        // The first cell of the profile's posts opens them as a list.
        app.click(app.row(R.id.profile_posts, 0))
        app.await("the list") { app.isShown(R.id.list_posts) }
        // Row 0 is expected to be Second, the later post, whose deletion is checked below.
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_post_options))
        app.menuItem(R.id.post_option_delete)
        app.click(app.inDialog<View>(R.id.txt_positive))
        app.await("the delete") { second.id !in app.store.posts.posts }
        // Only the other post is left in the store.
        assertEquals(listOf("First"), app.store.posts.posts.values.map { it.title })
    }

    /** The notifications list, and its first notification's button. */
    private fun openFirstNotification() {
        app.click(R.id.img_notifications_button)
        // Waits until the first row exists and has its right-hand button.
        app.await("the notification") { app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right) != null }
        app.click(app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right))
    }

    /** Kit's post, in which kit tagged rex, opened from rex's notification. */
    private fun openTaggedPost(rex: PetRecord, kit: PetRecord) = app.post(kit, "Kit and Rex").also { post ->
        post.imageWidth = 100
        post.imageHeight = 100
        // A tag of rex at a point on the photo, with its own id from the store.
        post.photoTags += JsonObject().apply { addProperty("_id", app.store.nextId()); addProperty("petId", rex.id); addProperty("x", 10); addProperty("y", 10) }
        // The notification is attached to kit's post, so opening it leads there.
        app.store.posts.notify(rex, "PET_TAGGED_IN_PHOTO", "kit tagged you in a photo.", kit)!!.post = post
        app.signedIn("ann@example.com")
        openFirstNotification()
        // The lick button showing marks the detail as loaded.
        app.await("the post") { app.destination() == R.id.post_detail_dest && app.isShown(R.id.img_lick) }
    }

    @Test
    fun inThePostYouLickAndUnlickFollowAndUnfollowItsAuthorAndOpenTheirProfile() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        val post = openTaggedPost(rex, kit)
        app.click(R.id.img_lick)
        // Also waits for the lick button to have its click listener again, so the next tap is
        // handled.
        app.await("the lick") { rex.id in post.lickers && app.isShown(R.id.txt_likes_count) && app.view<View>(R.id.img_lick).hasOnClickListeners() }
        app.click(R.id.img_lick)
        app.await("the unlick") { post.lickers.isEmpty() && !app.isShown(R.id.txt_likes_count) }
        // Two taps on the middle of the photo, which the mute button's corner doesn't cover.
        val photo = app.view<View>(R.id.img_post)
        val now = SystemClock.uptimeMillis()
        // Two taps 150 ms apart at the photo's centre. The photo's left and top are relative to
        // its parent, and the taps are given in the container's coordinates.
        for (at in listOf(now, now + 150)) app.tap(app.view(R.id.post_media_container), at, photo.left + photo.width / 2f, photo.top + photo.height / 2f)
        app.await("the lick by a double tap") { rex.id in post.lickers && app.isShown(R.id.txt_likes_count) }

        app.click(app.shown<View>(R.id.action_button))
        app.await("the follow") { app.store.follows.find(rex.id, kit.id) != null }
        app.click(app.shown<View>(R.id.action_button))
        // The confirm text is looked up inside the latest dialog's window.
        app.click(app.withText(app.activity.getString(R.string.unfollow), ShadowDialog.getLatestDialog().window!!.decorView))
        app.await("the unfollow") { app.store.follows.find(rex.id, kit.id) == null && app.view<TextView>(R.id.txt_action).text == app.activity.getString(R.string.follow) }
        // After unfollowing, the label itself reads follow and follows again when tapped.
        app.click(R.id.txt_action)
        app.await("the follow from its label") { app.store.follows.find(rex.id, kit.id) != null }

        app.click(R.id.user_container)
        // The author's profile opens as another member's profile.
        app.await("kit's profile") { app.destination() == R.id.other_profile_dest && app.isShown(R.id.txt_username) && app.view<TextView>(R.id.txt_username).text == "@kit" }
    }

    @Test
    fun fromThePostsCommentsACommentIsLickedAndItsLickersProfileOpened() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        val post = openTaggedPost(rex, kit)
        // Added under the lock on posts, since the app is already running.
        val comment = synchronized(app.store.posts) { CommentRecord(app.store.nextId(), post, kit, "Good boy", null).also { app.store.posts.comments[it.id] = it } }
        app.click(R.id.btn_comments)
        app.await("the comments") { app.destination() == R.id.comments_dest }
        // The comment is read at the second row, and row() reads it again each time because
        // licking rebinds it.
        fun row() = app.row(R.id.list_comments, 1)
        app.click(row().findViewById<View>(R.id.img_button_lick))
        app.await("the comment's lick") { rex.id in comment.lickers && row().findViewById<View>(R.id.txt_licks_count).isShown }
        app.click(row().findViewById<View>(R.id.img_button_lick))
        app.await("the comment's unlick") { comment.lickers.isEmpty() && !row().findViewById<View>(R.id.txt_licks_count).isShown }
        app.click(row().findViewById<View>(R.id.img_button_lick))
        app.await("the comment's lick") { rex.id in comment.lickers && row().findViewById<View>(R.id.txt_licks_count).isShown }

        app.click(row().findViewById<View>(R.id.txt_licks_count))
        app.await("the comment's lickers") { app.destination() == R.id.lickers_dest && app.find(app.view(R.id.list_lickers)) { it is TextView && it.text.toString() == "rex" } != null }
        // rex is the viewer, so the licker's row opens the viewer's own profile destination.
        app.click(app.row(R.id.list_lickers, 0))
        app.await("rex's profile") { app.destination() == R.id.profile_dest }
    }

    @Test
    fun blockingThePostsAuthorLeavesThePostAndBackGoesOnToTheFeed() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        openTaggedPost(rex, kit)
        app.click(R.id.txt_post_options)
        app.menuItem(R.id.post_option_block_user)
        app.click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        // Blocking is checked by the owners' ids, and the app goes back to the notifications it
        // came from.
        app.await("the block, back on the notifications") { app.store.moderation.isBlocking(rex.ownerId, kit.ownerId) && app.destination() == R.id.notifications_dest }
        // Back from the notifications goes on to the feed rather than the blocked post.
        app.activity.onBackPressed()
        app.await("the feed") { app.destination() == R.id.feed_dest }
    }

    @Test
    fun yourTagIsRemovedFromAnothersPhotoAfterAsking() {
        val rex = app.account("ann@example.com", "rex")
        val post = openTaggedPost(rex, app.account("bob@example.com", "kit"))
        val tag = app.withText("rex", app.view(R.id.frame_layout_tag_pet))
        // Walks up from the tag's text to the first ancestor with a click listener, which is the
        // tag's clickable view.
        app.click(generateSequence<View>(tag) { it.parent as? View }.first { it.hasOnClickListeners() })
        app.click(app.withText(app.activity.getString(R.string.yes), ShadowDialog.getLatestDialog().window!!.decorView))
        // The tag leaves both the store's post and the screen.
        app.await("the tag removed") { post.photoTags.isEmpty() && !app.isShown(R.id.img_tag_icon) }
    }
}
