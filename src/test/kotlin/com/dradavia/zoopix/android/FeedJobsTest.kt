/*
 * Runs the home-feed journeys under Robolectric through the AppDriver rule, with follows, posts
 * and shows seeded straight into app.store. Each test signs in, reaches a card through app.row,
 * and taps its views. It then polls until both the store record and the card show the change.
 * Cards are looked up again inside each await because rows may rebind while the feed updates.
 */
package com.dradavia.zoopix.android

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.EditText
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.apiserver.ShowRecord
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

/** The home feed (F1, F2, F3, F5, F6, F7, F8, F9, F10, D9) from the launcher, signed in, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FeedJobsTest {
    /**
     * The getter annotation lets JUnit find the rule on the Kotlin property. Each test starts with
     * its own driver and store.
     */
    @get:Rule
    val app = AppDriver()

    @Test
    fun aPetThatFollowsNobodyIsOfferedToFindAnimals() {
        // The new account follows nobody, so its feed is empty and offers the find-animals button.
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        app.await("the empty feed") { app.isShown(R.id.empty_feed) }
        app.click(R.id.btn_find_animals)
        app.await("explore") { app.destination() == R.id.search_dest }
    }

    @Test
    fun theSecondPageOfTheFeedOpensWithTheShareProfileBanner() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        // The 31 posts are numbered 0 to 30, newest first.
        repeat(31) { app.post(kit, "Kit $it") }
        app.signedIn("ann@example.com")
        // Fetching row 29 brings the feed to the end of its first page, so the next page is
        // loaded.
        app.row(R.id.list_posts, 29)
        // Rows 0 to 29 hold Kit 30 down to Kit 1 and row 30 is the banner, so row 31 must be Kit
        // 0.
        app.withText("Kit 0", app.row(R.id.list_posts, 31))
        app.click(app.row(R.id.list_posts, 30).findViewById<View>(R.id.banner_share_profile))
        app.await("the share sheet") { (app.activity as MainActivity).supportFragmentManager.findFragmentByTag("share dialog") != null }
    }

    @Test
    fun betweenTwoShowsTheZootivityBannerOpensExploreAndCloses() {
        app.account("ann@example.com", "rex")
        app.store.posts.breakSeconds = 7200
        val now = System.currentTimeMillis()
        // With a 7200-second break, a show that began two hours ago and ended one hour ago leaves
        // the feed in the break between shows.
        ShowRecord(app.store.nextId(), Date(now - 7_200_000), Date(now - 3_600_000), "Pet Show #1").let { app.store.posts.shows[it.id] = it }
        app.signedIn("ann@example.com")
        // The app keeps the banner off on Sundays and on Mondays before 9:00.
        val day = Calendar.getInstance()
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day.get(Calendar.HOUR_OF_DAY) < 9) {
            app.await("the feed") { app.destination() == R.id.feed_dest }
            // On those days the test ends here, after checking that the banner stays hidden.
            return assertTrue(!app.isShown(R.id.zt_banner))
        }
        app.await("the zootivity banner") { app.isShown(R.id.zt_banner) }
        assertTrue(!app.isShown(R.id.petshow_widget))
        app.click(R.id.zt_banner)
        app.await("the zootivities") { app.destination() == R.id.explore_filter_dest }
        app.activity.onBackPressed()
        // Back from explore, the banner must still be showing on the feed until it is closed.
        app.await("the zootivity banner") { app.destination() == R.id.feed_dest && app.isShown(R.id.zt_banner) }
        app.click(R.id.img_close_zt_banner)
        assertTrue(!app.isShown(R.id.zt_banner))
    }

    @Test
    fun yourOwnPostsCaptionAndAdoptionUrlAreEditedFromItsCard() {
        val rex = app.account("ann@example.com", "rex")
        // A second pet of the same owner is followed, so its post shows in the feed as the user's
        // own, with the edit option.
        val max = app.pet(app.owner(rex), "max")
        app.follow(rex, max)
        val post = app.post(max, "Max needs a home", "needsLove").apply { needsLoveURL = "https://adopt.example/1" }
        app.signedIn("ann@example.com")
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_post_options))
        app.menuItem(R.id.post_option_edit)
        app.await("the editor") { app.destination() == R.id.edit_post_dest }
        assertEquals("Max needs a home", app.view<EditText>(R.id.edit_title).text.toString())
        app.type(R.id.edit_title, "Max found a home")
        app.click(R.id.txt_edit_url)
        // The URL screen opens filled with the stored adoption link.
        app.await("the URL screen") { app.view<EditText>(R.id.edit_url).text.toString() == "https://adopt.example/1" }
        app.type(R.id.edit_url, "https://adopt.example/2")
        app.click(R.id.btn_save_additional_info)
        app.await("the editor") { app.destination() == R.id.edit_post_dest }
        app.click(R.id.btn_save_edit)
        app.await("the feed") { app.destination() == R.id.feed_dest }
        // Both edits reach the stored post only after the editor's save button is pressed.
        assertEquals("Max found a home", post.title)
        assertEquals("https://adopt.example/2", post.needsLoveURL)
    }

    @Test
    fun aCardIsLickedUnlickedItsAdoptionLinkOpenedAndShared() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        val post = app.post(kit, "Kit needs a home", "needsLove").apply { needsLoveURL = "https://adopt.example/kit" }
        app.signedIn("ann@example.com")
        // card re-finds the view in the first row on every call, so the awaits see the row as
        // currently bound.
        fun card(id: Int) = app.row(R.id.list_posts, 0).findViewById<View>(id)
        app.click(card(R.id.img_lick))
        app.await("the lick") { rex.id in post.lickers && (card(R.id.txt_likes_count) as TextView).let { it.isShown && it.text == app.activity.getString(R.string.one_lick) } }
        app.click(card(R.id.img_lick))
        // Unlicking empties the lickers and hides the count, since no licks are left.
        app.await("the unlick") { post.lickers.isEmpty() && !card(R.id.txt_likes_count).isShown }

        app.click(card(R.id.btn_needs_love_zoopermart))
        // The sequence takes started activities until none remain, and last() keeps the most
        // recent one. It throws if none was started.
        val opened = generateSequence { shadowOf(app.activity).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW to "https://adopt.example/kit", opened.action to opened.dataString)

        app.click(card(R.id.ic_share_post))
        app.await("the share sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun anExploredPostsAuthorIsFollowedFromItsCardAndUnfollowedAfterAsking() {
        val rex = app.account("ann@example.com", "rex")
        // The author is a business the user doesn't follow, so its post appears only through
        // explore, where the card offers Follow.
        val bob = app.account("bob@example.com", "bob", businessType = "Rescue")
        app.post(bob, "Bo needs a home", "needsLove-dogs")
        app.signedIn("ann@example.com")
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        app.click(app.row(R.id.list_filters, 2))
        app.await("the category") { app.destination() == R.id.explore_filter_dest }
        app.click(app.row(R.id.list_search, 0))
        fun button() = app.find(app.row(R.id.list_search, 0)) { it.id == R.id.action_button && it.isShown }
        fun action() = (app.find(button()!!) { it.id == R.id.txt_action } as TextView).text.toString()
        app.await("the card's Follow") { button() != null && action() == app.activity.getString(R.string.follow) }
        app.click(button()!!)
        app.await("the follow") { app.store.follows.find(rex.id, bob.id) != null && action() != app.activity.getString(R.string.follow) }
        app.click(button()!!)
        // Unfollowing asks first, and the dialog's unfollow button confirms it.
        app.click(app.withText(app.activity.getString(R.string.unfollow), ShadowDialog.getLatestDialog().window!!.decorView))
        app.await("the unfollow") { app.store.follows.find(rex.id, bob.id) == null && action() == app.activity.getString(R.string.follow) }
    }

    @Test
    fun aSingleTapShowsAndHidesAPhotosTagsAndADoubleTapLicksIt() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        // The image size is set so the tag placed at 10,10 falls inside the 100 by 100 picture.
        val post = app.post(kit, "Kit and Rex").apply { imageWidth = 100; imageHeight = 100 }
        post.photoTags += JsonObject().apply { addProperty("_id", app.store.nextId()); addProperty("petId", rex.id); addProperty("x", 10); addProperty("y", 10) }
        app.signedIn("ann@example.com")
        fun card(id: Int) = app.row(R.id.list_posts, 0).findViewById<View>(id)
        // The starting visibility of the tags is recorded rather than assumed, and each single tap
        // must flip it.
        val shown = card(R.id.frame_layout_tag_pet).visibility == View.VISIBLE
        app.tap(card(R.id.post_media_container))
        app.await("the tags toggled") { (card(R.id.frame_layout_tag_pet).visibility == View.VISIBLE) != shown }
        app.tap(card(R.id.post_media_container))
        app.await("the tags toggled back") { (card(R.id.frame_layout_tag_pet).visibility == View.VISIBLE) == shown }

        val now = SystemClock.uptimeMillis()
        // The two taps are 150 ms apart on the same clock, so they count as one double tap. It
        // licks the post and leaves the tags as they were.
        app.tap(card(R.id.post_media_container), now)
        app.tap(card(R.id.post_media_container), now + 150)
        app.await("the lick") { rex.id in post.lickers && card(R.id.txt_likes_count).isShown }
        assertEquals(shown, card(R.id.frame_layout_tag_pet).visibility == View.VISIBLE)
    }

    @Test
    fun aSingleTapOnAVideoWithSoundMutesAndUnmutesIt() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        app.post(kit, "Kit barks").apply { mimeType = "video/mp4"; mediaKey = "kit.mp4"; thumbKey = "kit.jpg"; audio = true }
        app.signedIn("ann@example.com")
        fun card(id: Int) = app.row(R.id.list_posts, 0).findViewById<View>(id)
        // The mute state is read from UserUtils at the start, and each single tap on a video with
        // audio must flip it.
        val muted = UserUtils.isMuted(app.activity)
        app.tap(card(R.id.post_media_container))
        app.await("the sound toggled") { UserUtils.isMuted(app.activity) != muted && card(R.id.btn_mute).isShown }
        app.tap(card(R.id.post_media_container))
        app.await("the sound toggled back") { UserUtils.isMuted(app.activity) == muted }
    }
}
