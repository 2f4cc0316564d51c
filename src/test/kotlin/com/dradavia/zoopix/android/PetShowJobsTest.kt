/*
 * Drives the pet show screens end to end through AppDriver. Each test first writes accounts,
 * entries and votes straight into app.store. It then signs a member in, taps through the views,
 * and waits on a condition read from the screen or the store. Three helpers are shared: entry
 * writes a post with a generated PNG into the current show, openShow signs a member in and opens
 * the show tab, and star sends a tap to a row's rating bar. Changes made while the app may be
 * reading the store are made under the lock on posts.
 */
package com.dradavia.zoopix.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Color
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.PetShowPostListAdapter
import com.dradavia.zoopix.apiserver.MediaFile
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.PostRecord
import com.dradavia.zoopix.apiserver.addComment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** The pet show (PS3–PS10): two entries, a third member voting, the leaders, an entry, the results. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PetShowJobsTest {
    /**
     * The annotation goes on the getter because JUnit reads rules from public members, and a
     * Kotlin property's own annotation would land on its private field.
     */
    @get:Rule
    val app = AppDriver()
    /**
     * This is a getter rather than a stored value, so each use reads the posts of the store the
     * rule set up for the current test.
     */
    private val posts get() = app.store.posts

    @Test
    fun aMemberBrowsesTheEntriesAndVotesTwoSecondsAfterTheLastStar() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        entry(app.account("bob@example.com", "max"), Color.BLUE)
        val voter = app.account("carl@example.com", "fido")
        openShow("carl@example.com")
        // Row 0 is whichever entry the list shows first; nothing below depends on which one it is.
        val row = app.row(R.id.list_posts, 0)
        // The first of two quick taps; the assertion below expects only the later star value to
        // reach the store.
        star(row, 0.3f)
        star(row, 0.7f)
        // Waits until any post holds a vote, so the check below runs after the request has been
        // handled.
        app.await("the vote") { posts.posts.values.any { it.votes.isNotEmpty() } }
        // Expects exactly one voted post, whose only vote is carl's 4; a vote sent for each tap
        // would not match this.
        assertEquals(listOf(mapOf(voter.id to 4)), posts.posts.values.map { it.votes }.filter { it.isNotEmpty() })
        // The row is read again because the list may rebind it once the vote lands.
        app.await("the overall rating") { app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_overall_rating).isShown }
    }

    @Test
    fun anUnverifiedVoterIsAskedToVerifyTheEmail() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        entry(app.account("bob@example.com", "max"), Color.BLUE)
        // The account exists but is unverified, so voting must stop at the verify dialog.
        app.account("carl@example.com", "fido", verified = false)
        openShow("carl@example.com")
        star(app.row(R.id.list_posts, 0), 0.9f)
        app.await("the verify dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Checked while the dialog is up: the star tap has sent no vote to the store.
        assertTrue(posts.posts.values.all { it.votes.isEmpty() })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button asks for the mail; the dialog's title then changes to the email sent
        // text.
        app.await("the e-mail sent dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txt_dialog_title)?.text == app.activity.getString(R.string.email_sent) }
        // Exactly one message is in the outbox, sent to the voter with the verification subject.
        assertEquals(listOf("carl@example.com" to "Verify your email"), app.store.outbox.map { it.to to it.subject })
    }

    @Test
    fun theEntriesShowAsAGridAndAnOwnEntryIsDeletedFromItsOptions() {
        val own = entry(app.account("ann@example.com", "rex"), Color.RED)
        entry(app.account("bob@example.com", "max"), Color.BLUE)
        openShow("ann@example.com")
        app.click(R.id.btn_grid_view)
        // The grid button swaps the list's adapter; the list button swaps it back.
        assertTrue(app.shown<RecyclerView>(R.id.list_posts).adapter is GridPostListAdapter)
        app.click(R.id.btn_list_view)
        assertTrue(app.shown<RecyclerView>(R.id.list_posts).adapter is PetShowPostListAdapter)
        app.click(R.id.btn_grid_view)
        // In the grid, position 1 is ann's entry, and the title check two lines down fails if that
        // is wrong.
        app.click(app.row(R.id.list_posts, 1))
        app.await("ann's entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("rex's entry")
        app.click(R.id.txt_petshow_post_options)
        app.menuItem(R.id.petshow_post_option_delete)
        app.click(app.inDialog<View>(R.id.txt_positive))
        // Deleting both removes the post from the store and returns to the show feed; the test
        // waits for both.
        app.await("the deletion, back on the show") { own.id !in posts.posts && app.destination() == R.id.petshow_feed_dest }
        // Only max's entry remains, so it is now at position 0.
        app.click(app.row(R.id.list_posts, 0))
        app.await("max's entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("max's entry")
    }

    @Test
    fun thePetTypeFilterKeepsOneSpeciesEntriesOrTellsThereAreNone() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        // The species is changed on the account before entering, so tom's entry counts as a cat.
        entry(app.account("bob@example.com", "tom").apply { species = "Cat" }, Color.BLUE)
        openShow("ann@example.com")
        // Reads the titles from the adapter's current list; getOrNull skips a position the list
        // does not yet hold.
        fun entries() = app.view<RecyclerView>(R.id.list_posts).let { list -> (0 until list.adapter!!.itemCount).mapNotNull { (list.adapter as PetShowPostListAdapter).currentList?.getOrNull(it)?.title } }
        app.await("both entries") { entries().size == 2 }
        // Checks the filter row's label before returning it, so a shifted position fails here and
        // not in a later wait.
        fun filter(position: Int, name: String) = app.row(R.id.list_filters, position).also { app.withText(name, it) }
        app.click(filter(2, "Cats"))
        app.await("the cat's entry") { entries() == listOf("tom's entry") }
        app.click(filter(3, "Birds"))
        // With no matching entries, the empty-category view replaces the list.
        app.await("no bird entries") { app.isShown(R.id.petshow_feed_empty_category) && !app.isShown(R.id.list_posts) }
        app.click(filter(0, "All pets"))
        // The All pets filter brings back the list with both entries.
        app.await("both entries again") { app.isShown(R.id.list_posts) && entries().size == 2 }
    }

    @Test
    fun afterAShowTheWinnerSeesItsAwardAndTheOthersTheResults() {
        // A one-second show lets the test wait past its end; the long break value is also set
        // before any entry is made.
        posts.showSeconds = 1
        posts.breakSeconds = 3600
        val voter = app.account("carl@example.com", "fido")
        // carl gives rex's entry 3 stars and max's entry 5, so max should win.
        entry(app.account("ann@example.com", "rex"), Color.RED).votes[voter.id] = 3
        val show = entry(app.account("bob@example.com", "max"), Color.BLUE).also { it.votes[voter.id] = 5 }.showId
        // Spins the main thread until the clock passes the show's end, so the app sees the show as
        // over.
        app.awaitMain { System.currentTimeMillis() > posts.shows.getValue(show!!).endAt.time }
        // bob owns max, the winning entry, so his sign-in should open the winner's animation.
        app.signedIn("bob@example.com")
        app.await("the winner's animation") { app.destination() == R.id.petshow_winner_animation_dest }
        // The message names first place in the first show.
        assertEquals("#1 in Pet Show #1", app.shown<TextView>(R.id.txt_message).text.toString())
        app.click(R.id.btn_exit_animation)
        app.await("the feed") { app.destination() == R.id.feed_dest }
        // Logs bob out so carl, who only voted, can sign in and see the results.
        UserUtils.logout(app.activity as AppCompatActivity)
        app.signedIn("carl@example.com")
        app.await("the results animation") { app.destination() == R.id.petshow_results_animation_dest }
        val places = app.row(R.id.list_awarded, 0)
        // Row 0 of the awarded list holds the first-place view with max.
        assertEquals("max", places.findViewById<View>(R.id.item_1_place).findViewById<TextView>(R.id.txt_username).text.toString())
        // Row 2 is expected to name rex, the other entrant.
        assertEquals("rex", app.row(R.id.list_awarded, 2).findViewById<TextView>(R.id.txt_winner_username).text.toString())
    }

    @Test
    fun aCommentNotificationLeadsThroughTheCommentsToTheEntry() {
        val entry = entry(app.account("ann@example.com", "rex"), Color.RED)
        // bob's comment on ann's entry creates the notification ann opens below.
        addComment(app.store, entry, app.account("bob@example.com", "max"), "Lovely!", null)
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.await("the notifications") { app.destination() == R.id.notifications_dest }
        // The notification's right-hand button leads to the comments, not straight to the post.
        app.click(app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right))
        app.await("the comments") { app.destination() == R.id.comments_dest }
        // The comment row's pet show button opens the entry it belongs to.
        app.click(app.row(R.id.list_comments, 0).findViewById<View>(R.id.btn_petshow_post))
        app.await("the entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("rex's entry")
    }

    @Test
    fun aBusinessIsToldItCannotEnterTheShow() {
        // A business account, which should be refused when it tries to enter.
        app.account("shop@example.com", "shop", businessType = "Shelter")
        openShow("shop@example.com")
        app.click(R.id.btn_post)
        app.await("the alert") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txt_message)?.text == app.activity.getString(R.string.message_business_cant_post) }
        // The alert shows over the feed with no navigation away.
        assertEquals(R.id.petshow_feed_dest, app.destination())
        // Turned sideways, the screen is made again: the alert closes rather than come back blank.
        val alert = ShadowDialog.getLatestDialog()
        // Recreating the activity makes a new instance, so it is fetched again from the
        // application below.
        app.activity.recreate()
        app.idle()
        app.activity = (RuntimeEnvironment.getApplication() as ZoopixApplication).currentActivity!!
        // No new dialog appeared, and the one from before has been closed.
        assertTrue(ShadowDialog.getLatestDialog() === alert && !alert.isShowing)
    }

    @Test
    fun theLeadersShowAndOpenInTheDialog() {
        val voter = app.account("carl@example.com", "fido")
        // rex's entry gets 3 and max's gets 5, so max should lead.
        entry(app.account("ann@example.com", "rex"), Color.RED).votes[voter.id] = 3
        entry(app.account("bob@example.com", "max"), Color.BLUE).votes[voter.id] = 5
        openShow("carl@example.com")
        // Waits for the second-place view, which only shows once both leaders are filled in.
        app.await("the leaders") { app.shown<View>(R.id.leader_2_place).isShown }
        assertEquals("max", app.shown<View>(R.id.leader_1_place).findViewById<TextView>(R.id.txt_username).text.toString())
        assertEquals("rex", app.shown<View>(R.id.leader_2_place).findViewById<TextView>(R.id.txt_username).text.toString())
        // The leaders button opens them in a dialog.
        app.click(app.shown<View>(R.id.btn_leaders))
        app.await("the leaders dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun afterTheShowsTimeBestInShowListsItsWinnersAndItsEntries() {
        // A one-second show, so it ends while the test waits.
        posts.showSeconds = 1
        val voter = app.account("carl@example.com", "fido")
        entry(app.account("ann@example.com", "rex"), Color.RED).votes[voter.id] = 3
        val show = entry(app.account("bob@example.com", "max"), Color.BLUE).also { it.votes[voter.id] = 5 }.showId
        // Waits on the main thread until the show's end time has passed.
        app.awaitMain { System.currentTimeMillis() > posts.shows.getValue(show!!).endAt.time }
        // Set back to an hour before the show tab opens, so any show begun from here does not end
        // during the test.
        posts.showSeconds = 3600
        openShow("carl@example.com")
        // Past results leads to Best in Show, whose first row is the show just ended.
        app.click(app.shown<View>(R.id.txt_past_results))
        app.await("Best in Show") { app.destination() == R.id.best_in_show_dest }
        val result = app.row(R.id.list_best_in_show, 0)
        // max had 5 stars, so he is first; rex, with 3, is second.
        assertEquals("max", result.findViewById<TextView>(R.id.txt_username_1_place).text.toString())
        assertEquals("rex", result.findViewById<TextView>(R.id.txt_2_winner_username).text.toString())
        // The result's container opens that past show's own feed.
        app.click(result.findViewById<View>(R.id.petshow_result_container))
        app.await("the past show") { app.destination() == R.id.petshow_history_dest }
        // The past show lists both of its entries.
        app.await("its two entries") { app.shown<RecyclerView>(R.id.list_posts).adapter?.itemCount == 2 }
    }

    @Test
    fun aFollowersFeedLinksTheEntryToItsPetShowDetail() {
        val rex = app.account("ann@example.com", "rex")
        entry(rex, Color.RED)
        // max follows rex, so rex's entry appears in bob's feed.
        app.follow(app.account("bob@example.com", "max"), rex)
        app.signedIn("bob@example.com")
        // The feed row's pet show button opens the entry's show detail, not the ordinary post
        // detail.
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.btn_petshow_post))
        app.await("the entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("rex's entry")
    }

    @Test
    fun anEntrysSharedLinkOpensItsDetail() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        app.account("bob@example.com", "max")
        openShow("bob@example.com")
        // A chat app on the device takes shared text.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { nonLocalizedLabel = "Chat"; activityInfo = ActivityInfo().apply { packageName = "com.example.chat"; name = "Share" } })
        // The share button starts a chooser; the resolve info added above gives it the chat app as
        // a target.
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_share))
        // The chooser's initial intents are expected to hold one intent, which carries the shared
        // text.
        val shared = shadowOf(app.activity).nextStartedActivity.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The shared text is parsed as the link the test then opens.
        val link = Uri.parse(shared.getStringExtra(Intent.EXTRA_TEXT))
        // Pause, new intent, then resume is the order Android uses to hand a new intent to a
        // running activity.
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(app.activity)
            // A view intent with the browsable category, like one sent by a browser following the
            // link.
            callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE))
            callActivityOnResume(app.activity)
        }
        // The link leads straight to the entry's detail.
        app.await("the entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("rex's entry")
    }

    @Test
    fun theShowsRulesOpenFromItsInfoButtonAndShowTheirDetails() {
        app.account("ann@example.com", "rex")
        openShow("ann@example.com")
        app.click(R.id.button_petshow_info)
        app.await("the rules") { app.destination() == R.id.petshow_info_dest }
        // The details section stays hidden until see more is tapped.
        assertFalse(app.isShown(R.id.section_details))
        app.click(R.id.txt_see_more_details)
        assertTrue(app.isShown(R.id.section_details))
        // The exit button returns to the show feed.
        app.click(R.id.button_exit)
        app.await("the pet show") { app.destination() == R.id.petshow_feed_dest }
    }

    /** The dialog sizes its star icons from the text's ascent, which TextMetricsStandIn gives. */
    @Test
    @Config(shadows = [TextMetricsStandIn::class])
    fun betweenShowsExploresLearnMoreDialogLeadsToBestInShow() {
        // With a one-second show and a long break, the test reaches the time between shows.
        posts.showSeconds = 1
        posts.breakSeconds = 3600
        // Creates or reads the show directly, since no entries are made here.
        val show = posts.currentShow()
        // Waits on the main thread until that show has ended.
        app.awaitMain { System.currentTimeMillis() > show.endAt.time }
        app.account("ann@example.com", "rex")
        app.signedIn("ann@example.com")
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        // Explore's fifth filter row is expected to offer learn more in this state.
        app.click(app.row(R.id.list_filters, 4))
        app.await("the learn more link") { app.destination() == R.id.explore_filter_dest && app.isShown(R.id.txt_learn_more) }
        app.click(R.id.txt_learn_more)
        // The dialog's link is a span inside the text rather than a view, so it cannot be clicked
        // like a button.
        val link = app.inDialog<TextView>(R.id.txt_to_learn_more)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        app.await("Best in Show") { app.destination() == R.id.best_in_show_dest }
        // Following the link also closes the dialog.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun aVoteThatFailsIsToldAndItsStarsCanBeSetAgain() {
        val rex = entry(app.account("ann@example.com", "rex"), Color.RED)
        val max = entry(app.account("bob@example.com", "max"), Color.BLUE)
        val voter = app.account("carl@example.com", "fido")
        openShow("carl@example.com")
        /** fido sets the stars of [bar] at [fraction]: the vote fails with [message], and the stars are free again. */
        fun failed(bar: () -> RatingBar, fraction: Float, message: String) {
            star(bar().parent as View, fraction)
            app.await("the error") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txt_message)?.text == message }
            // After the error the bar is no longer an indicator, so its stars can be set again.
            assertFalse(bar().isIndicator)
            // Closing the error dialog leaves the screen ready for the next attempt.
            app.click(app.inDialog<View>(R.id.txt_positive))
        }
        // The server's refusal text, shown as it is.
        val alreadyVoted = "You have voted for this post already."
        // A failure with no server answer shows the app's generic error text.
        val unexpected = app.activity.getString(R.string.error_unexpected)
        val list = app.view<RecyclerView>(R.id.list_posts)
        // Finds rex's entry by id in the adapter's current list, since its position is not fixed.
        val rexStars = { app.row(list, (list.adapter as PetShowPostListAdapter).currentList!!.indexOfFirst { it.id == rex.id }).findViewById<RatingBar>(R.id.rating_bar) }
        // fido has voted for rex's entry on another phone since the list loaded: the server refuses the vote.
        synchronized(posts) { rex.votes[voter.id] = 2 }
        // The store already holds carl's vote for rex's entry, so this attempt is refused.
        failed(rexStars, 0.5f, alreadyVoted)
        // With the app offline, the next attempt fails without a server answer.
        app.offline()
        failed(rexStars, 0.7f, unexpected)
        // The same on max's entry's own page.
        app.online()
        app.click(R.id.btn_grid_view)
        // In the grid, position 0 is expected to be max's entry, as the title check confirms.
        app.click(app.row(R.id.list_posts, 0))
        app.await("max's entry") { app.destination() == R.id.petshow_post_detail_dest && app.isShown(R.id.txt_petshow_post_options) }
        app.withText("max's entry")
        // Made under the lock, like the earlier change, since the app is already running.
        synchronized(posts) { max.votes[voter.id] = 2 }
        // On the detail page the rating bar is found by id on the screen rather than in a row.
        failed({ app.shown(R.id.rating_bar) }, 0.5f, alreadyVoted)
        app.offline()
        failed({ app.shown(R.id.rating_bar) }, 0.7f, unexpected)
    }

    /**
     * Signs the member in, opens the pet show tab and waits for its feed before returning.
     */
    private fun openShow(email: String) {
        app.signedIn(email)
        app.click(app.shown<View>(R.id.petshow_tab_dest))
        app.await("the pet show") { app.destination() == R.id.petshow_feed_dest }
    }

    /** A user's star change on [row]'s rating bar: a tap at [fraction] of its width. */
    private fun star(row: View, fraction: Float) {
        // The bar is found inside the given row, so the row must contain a rating bar.
        val bar = row.findViewById<RatingBar>(R.id.rating_bar)
        // The tap point lies inside the padding: for a width of 200 with padding of 10 on each
        // side and a fraction of 0.3, x = 10 + 180 × 0.3 = 64.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and then an up at the same point, at half the bar's height, with no modifier
            // keys.
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0))
        }
        // Lets the queued work run, so the bar's change is handled before the caller continues.
        app.idle()
    }

    /** [pet]'s photo of a plain colour, entered in the open show. */
    private fun entry(pet: PetRecord, color: Int): PostRecord = synchronized(posts) {
        // A 40 by 40 bitmap filled with one colour and stored as PNG; the quality argument has no
        // effect on PNG.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The title is built from the pet's username, which is the text the tests later check.
        PostRecord(app.store.nextId(), pet, "${pet.username}'s entry", "petshow").also {
            it.mediaKey = "entry-${it.id}.png"
            it.mimeType = "image/png"
            it.imageWidth = 40
            it.imageHeight = 40
            // The entry joins whichever show is current when it is made.
            it.showId = posts.currentShow().id
            // The image bytes are stored under the post's media key, so the app can load the
            // photo.
            posts.media[it.mediaKey!!] = MediaFile("image/png", png.toByteArray())
            // The post is added last, once its media and show are set.
            posts.posts[it.id] = it
        }
    }
}
