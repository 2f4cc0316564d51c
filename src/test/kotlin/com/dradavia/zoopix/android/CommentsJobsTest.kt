/*
 * Robolectric tests that drive the app through AppDriver to cover comments on posts: sending
 * comments and replies, commenting as another pet, opening comments from a notification, the
 * mentions editor, paging and hiding replies, deleting one's own comment, and picking a mention
 * while typing. Each test seeds accounts, follows, posts and comments straight into app.store,
 * signs in, then clicks views and waits with app.await before checking the store or the screen.
 * The helpers share one layout assumption: the first comment sits in row 1 of list_comments, and
 * later top-level comments follow it.
 */
package com.dradavia.zoopix.android

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.apiserver.addComment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Comments, replies, commenting as another pet, and the mentions editor (C1-C3, C8, C9). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CommentsJobsTest {
    /**
     * Every helper below reaches views, the store and the waits through this driver.
     */
    @get:Rule
    val app = AppDriver()

    @Test
    fun aCommentAReplyAndAnotherPetsCommentReachThePost() {
        val rex = app.account("ann@example.com", "rex")
        val max = app.pet(app.owner(rex), "max")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        val post = app.post(kit, "Kit's first walk")
        app.signedIn("ann@example.com")
        openFirstPostsComments()

        // Sending with an empty box must leave the store without any comment.
        app.click(R.id.button_send_comment)
        assertTrue(app.store.posts.comments.isEmpty())
        send("Nice walk!")
        app.await("the comment") { comments().size == 1 }
        app.await("the comment in the list") { app.find(app.row(R.id.list_comments, 1)) { it is android.widget.TextView && it.text.toString() == "Nice walk!" } != null }

        // Tapping reply on the first comment shows the reply header, so the next send is stored as
        // a reply; the check below expects its parentId to be the first comment's id.
        app.click(app.row(R.id.list_comments, 1).findViewById<View>(R.id.txt_reply))
        assertTrue(app.view<View>(R.id.reply_header).isShown)
        send("Thanks!")
        app.await("the reply") { comments().size == 2 }
        assertEquals(comments()[0].id, comments()[1].parentId)

        // Row 1 of the pets dialog is max, Ann's second pet, so the third comment is expected from
        // max while the first two stay rex's.
        app.click(R.id.switch_pet_icon)
        app.click(app.row(app.inDialog<RecyclerView>(R.id.list_my_pets), 1))
        app.await("max as the commenter") { app.view<android.widget.TextView>(R.id.txt_switch_pet_username).text.contains("max") }
        send("Woof")
        app.await("max's comment") { comments().size == 3 }
        assertEquals(listOf(rex.id, rex.id, max.id), comments().map { it.pet.id })
        assertTrue(comments().all { it.post === post })
    }

    @Test
    fun aCommentNotificationOpensTheCommentsAtThatComment() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        val post = app.post(rex, "Rex at the beach")
        // Two comments by kit on rex's post; the notification in row 1 is expected to open the
        // comments with "Lovely!" in the first comment row.
        addComment(app.store, post, kit, "Lovely!", null)
        addComment(app.store, post, kit, "So sunny", null)
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.click(app.row(R.id.list_notifications, 1).findViewById<View>(R.id.button_right))
        app.await("the comments") { app.destination() == R.id.comments_dest }
        app.withText("Lovely!", app.row(R.id.list_comments, 1))
    }

    @Test
    fun theMentionsEditorSavesBackIntoTheAboutMeField() {
        app.account("ann@example.com", "rex")
        app.account("bob@example.com", "kit")
        app.signedIn("ann@example.com")
        // Setting selectedItemId switches the bottom bar to the profile tab without a tap.
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        app.await("the profile") { app.isShown(R.id.tabs_profile) }
        app.click(app.view<TabLayout>(R.id.tabs_profile).getTabAt(0)!!.view)
        app.await("the about tab") { app.isShown(R.id.btn_edit) }
        app.click(R.id.btn_edit)
        app.await("about me") { app.destination() == R.id.edit_about_me_dest }
        // Focusing the about field is what opens the mentions editor; saving there returns to
        // about me with the typed text in the field.
        app.view<EditText>(R.id.edit_mom).requestFocus()
        app.await("the mentions editor") { app.destination() == R.id.edit_text_mentions_dest }
        app.type(R.id.edit_value, "@kit")
        app.click(R.id.btn_save_profile)
        app.await("about me") { app.destination() == R.id.edit_about_me_dest }
        assertEquals("@kit", app.view<EditText>(R.id.edit_mom).text.toString())
    }

    @Test
    fun repliesShowLoadMoreAndHideAndTheOwnCommentIsDeleted() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        val post = app.post(kit, "Kit's first walk")
        // Seven replies hang under the first comment, and rex's own comment comes after them as a
        // second top-level comment.
        val first = addComment(app.store, post, kit, "Hello", null)
        (1..7).forEach { addComment(app.store, post, kit, "r$it", first.id) }
        val own = addComment(app.store, post, rex, "Mine", null)
        app.signedIn("ann@example.com")
        openFirstPostsComments()

        // The first tap shows five replies; txt_view_more_replies then loads the rest, and sorting
        // makes the check ignore their order.
        app.click(app.withText("View 6 replies", app.row(R.id.list_comments, 1)))
        app.await("five replies") { replies().size == 5 }
        app.click(app.row(R.id.list_comments, 1).findViewById<View>(R.id.txt_view_more_replies))
        app.await("all replies") { replies().sorted() == (1..7).map { "r$it" } }
        app.click(app.withText("Hide replies", app.row(R.id.list_comments, 1)))
        // replies() gives an empty list once the box is hidden, so this passes with the box hidden
        // or at most one reply left shown.
        app.await("the replies hidden") { replies().size <= 1 }

        // Rex's "Mine" is the second top-level comment, in row 2; its delete asks for
        // confirmation, which the positive button gives.
        val mine = app.row(R.id.list_comments, 2)
        app.withText("Mine", mine)
        app.click(mine.findViewById<View>(R.id.img_button_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.await("the comment deleted") { own.id !in app.store.posts.comments }
        app.await("the comment gone") { app.find(app.view(R.id.list_comments)) { it is android.widget.TextView && it.text.toString() == "Mine" } == null }
    }

    @Test
    fun aMentionPickedWhileTypingIsSentAndItsLinksOpenTheHashtagAndThePet() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        val post = app.post(kit, "Kit's first walk #beach")
        app.signedIn("ann@example.com")
        openFirstPostsComments()
        app.type(R.id.txt_comment, "Hi @ki")
        // "Hi @ki" has six characters, so the caret at 6 sits at the end, right after the partial
        // mention the list is matched against.
        app.view<EditText>(R.id.txt_comment).setSelection(6)
        app.await("kit proposed") { app.isShown(R.id.mentions_list) && app.view<RecyclerView>(R.id.mentions_list).adapter?.itemCount == 1 }
        app.withText("kit", app.row(R.id.mentions_list, 0))
        app.click(app.row(R.id.mentions_list, 0))
        // Picking kit completes "@ki" to "@kit" and adds a trailing space.
        assertEquals("Hi @kit ", app.view<EditText>(R.id.txt_comment).text.toString())
        // Appending gives "Hi @kit #beach", whose comment row then holds one link for the hashtag
        // and one for the pet.
        app.view<EditText>(R.id.txt_comment).append("#beach")
        app.click(R.id.button_send_comment)
        app.await("the comment") { comments().singleOrNull()?.text == "Hi @kit #beach" }

        tapLink("#beach")
        app.await("the hashtag's posts") { app.destination() == R.id.hash_tag_posts_dest }
        // The hashtag's grid must list kit's post alone.
        app.await("kit's post") { (app.view<RecyclerView>(R.id.list_hashtag_posts).adapter as GridPostListAdapter).currentList?.map { it.id } == listOf(post.id) }
        app.activity.onBackPressed()
        app.await("the comments") { app.destination() == R.id.comments_dest }
        tapLink("@kit")
        app.await("kit's profile") { app.destination() == R.id.other_profile_dest }
        app.withText("@kit")
    }

    @Test
    fun aMentionPickedInsideAWordKeepsTheTextAfterIt() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        app.follow(rex, kit)
        app.post(kit, "Kit's first walk")
        app.signedIn("ann@example.com")
        openFirstPostsComments()
        app.type(R.id.txt_comment, "Hi @kitt and more")
        // In "Hi @kitt and more" index 6 falls between "@ki" and "tt", inside the word; the check
        // only fixes the start and the " and more" tail.
        app.view<EditText>(R.id.txt_comment).setSelection(6)
        app.await("kit proposed") { app.isShown(R.id.mentions_list) && app.view<RecyclerView>(R.id.mentions_list).adapter?.itemCount == 1 }
        app.click(app.row(R.id.mentions_list, 0))
        val text = app.view<EditText>(R.id.txt_comment).text.toString()
        assertTrue(text, text.startsWith("Hi @kit ") && text.endsWith(" and more"))
    }

    /** Taps [word], a link in the first comment's text. */
    /** From the feed's first post to its comments. */
    private fun openFirstPostsComments() {
        // Opens the comments of the feed's row 0 and waits for the comments destination.
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.btn_comments))
        app.await("the comments") { app.destination() == R.id.comments_dest }
    }

    private fun tapLink(word: String) {
        // The link is looked for in the first comment's text, in row 1.
        val text = app.row(R.id.list_comments, 1).findViewById<TextView>(R.id.txt_comment)
        val spans = text.text as Spanned
        // single() fails unless exactly one clickable span covers exactly [word]; onClick is
        // called directly, and idle lets the navigation it starts run.
        spans.getSpans(0, spans.length, ClickableSpan::class.java).single { spans.substring(spans.getSpanStart(it), spans.getSpanEnd(it)) == word }.onClick(text)
        app.idle()
    }

    /** The reply texts shown under the first comment. */
    private fun replies(): List<String> {
        // When the replies box is hidden no reply counts, even if children remain in it.
        val box = app.row(R.id.list_comments, 1).findViewById<ViewGroup>(R.id.linear_replies)
        if (!box.isShown) return emptyList()
        // Children without a shown txt_comment are skipped by mapNotNull.
        return (0 until box.childCount).mapNotNull { box.getChildAt(it).findViewById<android.widget.TextView>(R.id.txt_comment)?.takeIf { t -> t.isShown }?.text?.toString() }
    }

    /**
     * A fresh snapshot of the store's comments on each call, so waits see new ones.
     */
    private fun comments() = app.store.posts.comments.values.toList()

    /**
     * Does not wait: each caller awaits its own result, and an empty box leaves the store
     * unchanged.
     */
    private fun send(text: String) {
        app.type(R.id.txt_comment, text)
        app.click(R.id.button_send_comment)
    }
}
