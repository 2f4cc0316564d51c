package com.dradavia.zoopix.android

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A post's detail, its lickers, editing and deleting your own posts (D4, D8, D9, L1). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PostDetailJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun aLickNotificationOpensYourPostWhoseLickersAndCaptionYouSee() {
        val rex = app.account("ann@example.com", "rex")
        val kit = app.account("bob@example.com", "kit")
        val post = app.post(rex, "Rex at the beach")
        post.lickers += listOf(rex.id, kit.id)
        app.store.posts.notify(rex, "POST_LIKED", "kit licked your post.", kit)!!.post = post
        app.signedIn("ann@example.com")
        app.click(R.id.img_notifications_button)
        app.click(app.row(R.id.list_notifications, 0).findViewById<View>(R.id.button_right))
        app.await("the post") { app.destination() == R.id.post_detail_dest && app.isShown(R.id.txt_likes_count) }

        app.click(R.id.txt_likes_count)
        app.await("the lickers") { app.destination() == R.id.lickers_dest && app.find(app.view(R.id.list_lickers)) { it is TextView && it.text.toString() == "kit" } != null }
        app.withText("kit", app.row(R.id.list_lickers, 0))
        assertTrue(app.row(R.id.list_lickers, 0).findViewById<View>(R.id.txt_action).isShown)
        assertTrue(!app.row(R.id.list_lickers, 1).findViewById<View>(R.id.txt_action).isShown)
        app.activity.onBackPressed()

        app.await("the post") { app.destination() == R.id.post_detail_dest }
        app.click(R.id.txt_post_options)
        app.menuItem(R.id.post_option_edit)
        app.await("the editor") { app.destination() == R.id.edit_post_dest }
        app.type(R.id.edit_title, "Rex at the lake")
        app.click(R.id.btn_save_edit)
        app.await("the post") { app.destination() == R.id.post_detail_dest }
        assertEquals("Rex at the lake", post.title)
    }

    @Test
    fun aPostIsDeletedFromYourProfilesList() {
        val rex = app.account("ann@example.com", "rex")
        app.post(rex, "First")
        val second = app.post(rex, "Second")
        app.signedIn("ann@example.com")
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        app.click(app.row(R.id.profile_posts, 0))
        app.await("the list") { app.isShown(R.id.list_posts) }
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_post_options))
        app.menuItem(R.id.post_option_delete)
        app.click(app.inDialog<View>(R.id.txt_positive))
        app.await("the delete") { second.id !in app.store.posts.posts }
        assertEquals(listOf("First"), app.store.posts.posts.values.map { it.title })
    }
}
