package com.dradavia.zoopix.android

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.apiserver.MediaFile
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
import java.io.ByteArrayOutputStream

/** The pet show (PS3–PS10): two entries, a third member voting, the leaders, an entry, the results. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PetShowJobsTest {
    @get:Rule
    val app = AppDriver()
    private val posts get() = app.store.posts

    @Test
    fun aMemberBrowsesTheEntriesAndVotesTwoSecondsAfterTheLastStar() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        entry(app.account("bob@example.com", "max"), Color.BLUE)
        val voter = app.account("carl@example.com", "fido")
        openShow("carl@example.com")
        val row = app.row(R.id.list_posts, 0)
        star(row, 0.3f)
        star(row, 0.7f)
        app.await("the vote") { posts.posts.values.any { it.votes.isNotEmpty() } }
        assertEquals(listOf(mapOf(voter.id to 4)), posts.posts.values.map { it.votes }.filter { it.isNotEmpty() })
        app.await("the overall rating") { row.findViewById<View>(R.id.txt_overall_rating).isShown }
    }

    @Test
    fun anUnverifiedVoterIsAskedToVerifyTheEmail() {
        entry(app.account("ann@example.com", "rex"), Color.RED)
        entry(app.account("bob@example.com", "max"), Color.BLUE)
        app.account("carl@example.com", "fido", verified = false)
        openShow("carl@example.com")
        star(app.row(R.id.list_posts, 0), 0.9f)
        app.await("the verify dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(posts.posts.values.all { it.votes.isEmpty() })
    }

    @Test
    fun theLeadersShowAndOpenInTheDialog() {
        val voter = app.account("carl@example.com", "fido")
        entry(app.account("ann@example.com", "rex"), Color.RED).votes[voter.id] = 3
        entry(app.account("bob@example.com", "max"), Color.BLUE).votes[voter.id] = 5
        openShow("carl@example.com")
        app.await("the leaders") { app.shown<View>(R.id.leader_2_place).isShown }
        assertEquals("max", app.shown<View>(R.id.leader_1_place).findViewById<TextView>(R.id.txt_username).text.toString())
        assertEquals("rex", app.shown<View>(R.id.leader_2_place).findViewById<TextView>(R.id.txt_username).text.toString())
        app.click(app.shown<View>(R.id.btn_leaders))
        app.await("the leaders dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun afterTheShowsTimeBestInShowListsItsWinnersAndItsEntries() {
        posts.showSeconds = 1
        val voter = app.account("carl@example.com", "fido")
        entry(app.account("ann@example.com", "rex"), Color.RED).votes[voter.id] = 3
        val show = entry(app.account("bob@example.com", "max"), Color.BLUE).also { it.votes[voter.id] = 5 }.showId
        app.awaitMain { System.currentTimeMillis() > posts.shows.getValue(show!!).endAt.time }
        posts.showSeconds = 3600
        openShow("carl@example.com")
        app.click(app.shown<View>(R.id.txt_past_results))
        app.await("Best in Show") { app.destination() == R.id.best_in_show_dest }
        val result = app.row(R.id.list_best_in_show, 0)
        assertEquals("max", result.findViewById<TextView>(R.id.txt_username_1_place).text.toString())
        assertEquals("rex", result.findViewById<TextView>(R.id.txt_2_winner_username).text.toString())
        app.click(result.findViewById<View>(R.id.petshow_result_container))
        app.await("the past show") { app.destination() == R.id.petshow_history_dest }
        app.await("its two entries") { app.shown<RecyclerView>(R.id.list_posts).adapter?.itemCount == 2 }
    }

    private fun openShow(email: String) {
        app.signedIn(email)
        app.click(app.shown<View>(R.id.petshow_tab_dest))
        app.await("the pet show") { app.destination() == R.id.petshow_feed_dest }
    }

    /** A user's star change on [row]'s rating bar: a tap at [fraction] of its width. */
    private fun star(row: View, fraction: Float) {
        val bar = row.findViewById<RatingBar>(R.id.rating_bar)
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0))
        }
        app.idle()
    }

    /** [pet]'s photo of a plain colour, entered in the open show. */
    private fun entry(pet: PetRecord, color: Int): PostRecord = synchronized(posts) {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        PostRecord(app.store.nextId(), pet, "${pet.username}'s entry", "petshow").also {
            it.mediaKey = "entry-${it.id}.png"
            it.mimeType = "image/png"
            it.imageWidth = 40
            it.imageHeight = 40
            it.showId = posts.currentShow().id
            posts.media[it.mediaKey!!] = MediaFile("image/png", png.toByteArray())
            posts.posts[it.id] = it
        }
    }
}
