/*
 * Covers the moderation menus under Robolectric. Every test first calls feedWithMaxsPost, which
 * writes two accounts, a follow and one post, signs in, and waits until the feed's first row has
 * its options button. It also assigns the two lateinit pets that the assertions compare against.
 * Tests then open the post menu or the profile options dialog and fill in the report dialog
 * through inDialog and the buttons of the last shown dialog. Results are checked in the store's
 * reports, blocks and follows, in toasts, or in the intents the app started.
 */
package com.dradavia.zoopix.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.view.activity.WebViewActivity
import com.dradavia.zoopix.apiserver.PetRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Reports, blocks and help from a post's or a profile's menu (M1–M3, M6), signed in as rex's owner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ModerationJobsTest {
    @get:Rule
    val app = AppDriver()

    /**
     * Assigned only in feedWithMaxsPost; reading either one before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rex: PetRecord
    private lateinit var max: PetRecord

    /** Rex follows bob's max, whose post is the first of rex's feed. */
    private fun feedWithMaxsPost(): Int {
        rex = app.account("ann@example.com", "rex")
        max = app.account("bob@example.com", "max")
        app.follow(rex, max)
        val post = app.post(max, "Max's ball")
        app.signedIn("ann@example.com")
        // Waits until row 0 holds the options view, so postMenu and the row-0 clicks act on the
        // post rather than on a row still loading.
        app.await("max's post") { app.find(app.row(R.id.list_posts, 0)) { it.id == R.id.txt_post_options } != null }
        return post.id
    }

    private fun postMenu(item: Int) {
        app.click(app.find(app.row(R.id.list_posts, 0)) { it.id == R.id.txt_post_options }!!)
        app.menuItem(item)
    }

    @Test
    fun reportingAPostSendsItsReasonAndDescription() {
        val post = feedWithMaxsPost()
        postMenu(R.id.post_option_report_post)
        app.click(app.inDialog<View>(R.id.report_option_spam))
        app.inDialog<EditText>(R.id.edit_description).setText("Sells collars")
        app.click(button(DialogInterface.BUTTON_POSITIVE))
        app.await("the toast") { ShadowToast.getTextOfLatestToast() == "Post reported" }
        val report = app.store.moderation.reports.single()
        // A post report carries kind "post", the post's id as its target, the reason's label, the
        // typed description, and the author's pet id.
        assertEquals(listOf("post", post, "Spam", "Sells collars", max.id),
            listOf(report.kind, report.targetId, report.reason, report.description, report.petId))
    }

    @Test
    fun reportingAUserFromTheirProfileAsksForADescriptionFirst() {
        feedWithMaxsPost()
        app.click(app.find(app.row(R.id.list_posts, 0)) { it.id == R.id.user_container }!!)
        app.await("max's profile") { app.destination() == R.id.other_profile_dest && app.text(R.id.txt_username) == "@max" }
        app.click(app.shown<View>(R.id.btn_profile_options))
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Finds "Report user" by its label in the dialog's adapter rather than by position, clicks
        // it with a null view, then idles so the report dialog can open.
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Report user" }, 0)
        app.idle()
        app.click(app.inDialog<View>(R.id.report_option_animal_abuse))
        val error = app.inDialog<TextView>(R.id.txt_description_error)
        // The error starts hidden; a positive press with only a reason chosen must show it and
        // send nothing, which the empty report list confirms.
        assertFalse(error.isShown)
        app.click(button(DialogInterface.BUTTON_POSITIVE))
        assertTrue(error.isShown && error.text.isNotBlank())
        assertTrue(app.store.moderation.reports.isEmpty())

        app.inDialog<EditText>(R.id.edit_description).setText("Hits his dog")
        app.click(button(DialogInterface.BUTTON_POSITIVE))
        app.await("the toast") { ShadowToast.getTextOfLatestToast() == "User reported" }
        val report = app.store.moderation.reports.single()
        // For a user report the target is the owner's id rather than the pet's, while petId still
        // names the pet.
        assertEquals(listOf("user", max.ownerId, "Animal abuse", "Hits his dog", max.id),
            listOf(report.kind, report.targetId, report.reason, report.description, report.petId))
    }

    @Test
    fun blockingAPostsOwnerTakesTheirPostsOutOfTheFeed() {
        feedWithMaxsPost()
        postMenu(R.id.post_option_block_user)
        app.click(button(DialogInterface.BUTTON_POSITIVE))
        app.await("the block") { app.store.moderation.isBlocking(rex.ownerId, max.ownerId) }
        // Either an adapter with zero items or the shown empty-feed view counts as the post being
        // gone.
        app.await("the feed without max's post") { app.shown<RecyclerView>(R.id.list_posts).adapter?.itemCount == 0 || app.isShown(R.id.empty_feed) }
        // Blocking also removes the blocker's follow of the blocked pet.
        assertTrue(app.store.follows.find(rex.id, max.id) == null)
    }

    @Test
    fun aPostsMenuMailsAProblemToSupportAndOpensTheHelpPages() {
        feedWithMaxsPost()
        postMenu(R.id.post_option_report_a_problem)
        val chooser = shadowOf(app.activity).nextStartedActivity
        // The chooser wraps the real intent in EXTRA_INTENT, a SENDTO mailto intent with a single
        // recipient and a prefilled body.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SENDTO, "mailto:", "support@mail.example"),
            listOf(chooser.action, mail.action, mail.dataString, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Please describe the problem:"))

        postMenu(R.id.post_option_help)
        // The help item starts WebViewActivity, and follow() moves the driver onto it so the
        // WebView's last loaded URL can be read.
        app.follow()
        assertTrue(app.activity is WebViewActivity)
        assertEquals("https://petsite.example/faqs", shadowOf(app.view<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
    }

    /** The button [which] of the alert dialog shown last. */
    private fun button(which: Int): View = when (val d = ShadowDialog.getLatestDialog()) {
        is androidx.appcompat.app.AlertDialog -> d.getButton(which)
        else -> (d as AlertDialog).getButton(which)
    }
}
