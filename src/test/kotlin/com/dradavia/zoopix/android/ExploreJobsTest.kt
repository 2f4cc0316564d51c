/*
 * Runs the explore-tab journeys under Robolectric through the AppDriver rule, against records
 * seeded directly into app.store. The post helper writes PostRecords into the store while holding
 * its lock. openCategory and search navigate to a category or to the text search. gridIds,
 * shownTexts and tapPopupItem read what the screens show, and the assertions compare it with
 * record ids and store state. Post ids come from store.nextId, so their order gives the
 * newest-first order the grids are checked against.
 */
package com.dradavia.zoopix.android

import android.content.ClipboardManager
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.dradavia.zoopix.android.view.activity.WebViewActivity
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.PostRecord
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

/** The explore jobs (E2, E7, E8), from the explore tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ExploreJobsTest {
    /**
     * The getter annotation lets JUnit find the rule on the Kotlin property. Each test starts with
     * its own driver.
     */
    @get:Rule
    val app = AppDriver()

    /**
     * The post is built and stored while holding the lock on app.store.posts, the monitor the
     * settings test also holds when it reads the histories. licks marks that many pet ids as
     * lickers, taken in the pets map's key order. For example, licks = 2 adds the first two pets
     * seeded.
     */
    private fun post(pet: PetRecord, title: String, category: String, licks: Int = 0) = synchronized(app.store.posts) {
        PostRecord(app.store.nextId(), pet, title, category).also { post ->
            app.store.pets.keys.take(licks).forEach { post.lickers += it }
            app.store.posts.posts[post.id] = post
        }
    }

    /** The explore tab, then the category chip at [position], named [name], which takes room on the screen. */
    private fun openCategory(position: Int, name: String) {
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        // The chip is looked up by position and then checked to carry [name], so a wrong position
        // fails here rather than in a later step.
        val chip = app.row(R.id.list_filters, position)
        app.withText(name, chip)
        assertTrue(chip.height > 0)
        app.click(chip)
        app.await("the category") { app.destination() == R.id.explore_filter_dest }
    }

    /** Taps the item [title] of the popup menu on screen (its own window). */
    private fun tapPopupItem(title: String) {
        // A popup menu lives in its own window, so every root view is searched, not just the
        // activity's decor view.
        val windows = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        // firstNotNullOf throws if no window holds a view with the title.
        val item = windows.firstNotNullOf { app.find(it) { v -> v is TextView && v.text == title } }
        var list: View = item
        // The loop climbs parents from the item until it reaches the ListView that holds the menu
        // rows.
        while (list !is ListView) list = list.parent as View
        // This finds the list's direct child that contains the item and takes its child index as
        // the row to click.
        val row = list.indexOfChild(generateSequence(item) { it.parent as? View }.first { it.parent === list })
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row))
        app.idle()
    }

    /**
     * Returns the ids of the list the grid adapter currently holds, or null before any list has
     * been submitted.
     */
    private fun gridIds(): List<Int>? = (app.view<RecyclerView>(R.id.list_search).adapter as GridPostListAdapter).currentList?.map { it.id }

    private fun shownTexts(list: Int): List<String> {
        // Fetching row 0 makes the first row bound when the list has items. The driver's joined
        // text is then split on single quotes and blank pieces are dropped.
        if (app.view<RecyclerView>(list).adapter?.itemCount ?: 0 > 0) app.row(list, 0)
        return app.texts(app.view(list)).split("'").filter { it.isNotBlank() }
    }

    @Test
    fun petSearchLeavesBlockedPetsOut() {
        val ann = app.account("ann@example.com", "ann")
        app.account("bob@example.com", "bob")
        app.account("bobby@example.com", "bobby")
        app.account("boba@example.com", "boba")
        // The block is placed between the owners of ann's and bobby's pets, not between the pets
        // themselves.
        app.store.moderation.block(app.owner(ann).id, app.owner(app.store.petByUsername("bobby")!!).id)
        app.signedIn("ann@example.com")
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        app.click(R.id.search_view)
        app.await("the text search") { app.destination() == R.id.search_text_dest }
        app.view<SearchView>(R.id.search_text_view).setQuery("bob", false)
        // The query "bob" matches bob, bobby and boba. Exactly two results means one of them is
        // left out, and the next check shows it is bobby.
        app.await("two pets found") { app.view<RecyclerView>(R.id.list_search_pets).adapter?.itemCount == 2 }
        val texts = shownTexts(R.id.list_search_pets)
        assertFalse(texts.toString(), texts.any { it.contains("bobby", true) })
    }

    @Test
    fun aCategoryShowsItsInfoAndDeletesTheOwnPost() {
        val ann = app.account("ann@example.com", "ann", businessType = "Shelter")
        val bob = app.account("bob@example.com", "bob", businessType = "Rescue")
        post(bob, "Rex needs a home", "needsLove-dogs")
        val own = post(ann, "Tom needs a home", "needsLove-cats")
        app.signedIn("ann@example.com")
        // Position 2 is the chip that must read "Adoptable". Its grid holds both the dogs and the
        // cats posts.
        openCategory(2, "Adoptable")
        app.click(R.id.img_info_category_toolbar)
        assertEquals("Shelters and rescues post the pets that are looking for a home here.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        // The ids come from one counter, so bob's post is own.id - 1 and the newest-first grid
        // reads own, then bob's.
        app.await("two posts") { gridIds() == listOf(own.id, own.id - 1) }
        app.click(app.row(R.id.list_search, 0))
        // The options button is looked up inside the first row, which is ann's own post, so Delete
        // is on offer.
        app.click(app.find(app.row(R.id.list_search, 0)) { it.id == R.id.txt_post_options }!!)
        tapPopupItem("Delete")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_positive).performClick()
        app.await("the post deleted") { app.store.posts.posts[own.id] == null }
    }

    @Test
    fun aZootivityShowsItsHostSortsByLicksAndOpensTheHost() {
        val host = app.account("zoopix@example.com", "zoopix")
        val ann = app.account("ann@example.com", "ann")
        // With licks = 2, the first two pets seeded, zoopix and ann, lick the host's post. The
        // newer post has none.
        val licked = post(host, "Asleep on the sofa", "sleepysunday", licks = 2)
        val newer = post(ann, "Asleep in the sun", "sleepysunday")
        app.signedIn("ann@example.com")
        openCategory(0, "Zootivities")
        assertEquals("@zoopix", app.row(R.id.list_zootivities, 0).findViewById<TextView>(R.id.txt_host_username).text.toString())
        app.click(app.row(R.id.list_zootivities, 0).findViewById<View>(R.id.img_banner))
        app.await("the zootivity") { app.view<TextView>(R.id.txt_zt_name).isShown && app.view<TextView>(R.id.txt_zt_name).text == "Sleepy Sunday" }
        // The default order is newest first: the newer id, then the licked one.
        app.await("the newest first") { gridIds() == listOf(newer.id, licked.id) }

        app.click(R.id.linear_sort)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.card_sort_most_popular).performClick()
        // After choosing most popular, the post with two licks comes first.
        app.await("the most licked first") { gridIds() == listOf(licked.id, newer.id) }

        assertEquals("zoopix", app.view<TextView>(R.id.txt_host_username).text.toString())
        app.click(R.id.host_container)
        app.await("the host's profile") { app.destination() == R.id.other_profile_dest }
    }

    @Test
    fun aZootivityTakesAnIdeaIsSharedAndPostedTo() {
        app.account("zoopix@example.com", "zoopix")
        app.account("ann@example.com", "ann")
        app.signedIn("ann@example.com")
        openCategory(0, "Zootivities")
        app.click(R.id.img_info_category_toolbar)
        app.click(app.inDialog<View>(R.id.txt_submit_idea))
        val site = shadowOf(app.activity).nextStartedActivity
        // The idea link opens WebViewActivity with the page given in its "url" extra.
        assertEquals(listOf(WebViewActivity::class.java.name, "https://app.example/pitch-idea/"),
            listOf(site.component?.className, site.getStringExtra("url")))

        app.click(app.row(R.id.list_zootivities, 0).findViewById<View>(R.id.img_banner))
        app.await("the zootivity") { app.isShown(R.id.linear_share) }
        app.click(R.id.linear_share)
        app.await("the share sheet") { app.inDialog<View>(R.id.txt_copy_link)?.isShown == true }
        app.click(app.inDialog<View>(R.id.txt_copy_link))
        val clip = app.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied link carries the zootivity's path and the pet's username, with "@"
        // URL-encoded as %40.
        assertEquals("${app.store.shareRoot}/p/zootivity/101?petUsername=%40ann", clip)

        // Going back and opening the zootivity again checks that its screen is still reachable
        // after sharing.
        app.activity.onBackPressed()
        app.click(app.row(R.id.list_zootivities, 0).findViewById<View>(R.id.img_banner))
        app.await("the zootivity again") { app.isShown(R.id.linear_share) }

        app.click(R.id.txt_post_a_photo_or_video)
        app.await("the new post") { app.destination() == R.id.new_post_dest }
    }

    @Test
    fun theWinnersBannerListsTheLastShowsPlaces() {
        val ann = app.account("ann@example.com", "ann")
        val winner = post(ann, "Best in show", "petshow")
        post(ann, "Just a post", "petshow")
        val show = app.store.posts.currentShow()
        winner.showId = show.id
        // Only the winner has a place in the current show, so the grid must leave out the second
        // petshow post.
        show.places = listOf(winner.id)
        app.signedIn("ann@example.com")
        openCategory(4, "Pet Show Winners")
        app.await("the winners") { gridIds() == listOf(winner.id) }
        app.await("the banner") { app.view<TextView>(R.id.txt_learn_more).isShown }
        assertEquals("Take me to the PetShow", app.view<TextView>(R.id.txt_learn_more).text.toString())
    }

    @Test
    fun settingsClearAllThreeSearchHistories() {
        val ann = app.account("ann@example.com", "ann")
        val id = app.owner(ann).id
        // The three histories are keyed by the owner's id, not the pet's. Each one gets one entry.
        app.store.posts.petsHistory[id] = linkedSetOf(ann.id)
        app.store.posts.postsHistory[id] = linkedSetOf(post(ann, "#beach day", "needsLove").id)
        app.store.posts.hashtagsHistory[id] = linkedSetOf("beach")
        app.signedIn("ann@example.com")
        openSettingsRow(app, "Clear search history")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_positive).performClick()
        app.await("the histories cleared") {
            // The histories are read under the same lock the post helper takes, and all three must
            // have dropped the owner's entry.
            synchronized(app.store.posts) { listOf(app.store.posts.petsHistory, app.store.posts.postsHistory, app.store.posts.hashtagsHistory).all { id !in it } }
        }
    }

    @Test
    fun theTrendingGridOpensThePostListAtTheTappedPost() {
        val ann = app.account("ann@example.com", "ann")
        val older = post(ann, "Older walk", "needsLove")
        val newer = post(ann, "Newer walk", "needsLove")
        app.signedIn("ann@example.com")
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        // The chip's text is only checked, not tapped. The grid below is the tab's trending grid,
        // newest first.
        app.withText("Adoptable", app.row(R.id.list_filters, 2))
        app.await("the trending posts") { gridIds() == listOf(newer.id, older.id) }
        app.click(app.row(R.id.list_search, 1))
        app.await("the post list") { app.destination() == R.id.explore_post_list_dest }
        // Row 1 of the post list holds the older post, the same position as the cell tapped.
        app.await("the older post") { app.texts(app.row(R.id.list_posts, 1)).contains("Older walk") }
    }

    /** The explore tab's text search, on the tab at [tab] (pets, posts, hashtags), searching [query]. */
    private fun search(tab: Int, query: String) {
        app.click(R.id.explore_tab_dest)
        app.await("the explore tab") { app.destination() == R.id.search_dest }
        app.click(R.id.search_view)
        app.await("the text search") { app.destination() == R.id.search_text_dest }
        // The tab is clicked through its view, as a user would, before the query is set.
        app.click(app.view<TabLayout>(R.id.tabs_search_text).getTabAt(tab)!!.view)
        app.view<SearchView>(R.id.search_text_view).setQuery(query, false)
    }

    @Test
    fun aPostSearchIsRememberedAndOpensTheResultList() {
        val ann = app.account("ann@example.com", "ann")
        val beach = post(ann, "A day at the beach", "needsLove")
        post(ann, "Asleep", "needsLove")
        app.signedIn("ann@example.com")
        search(1, "beach")
        val list = { app.view<RecyclerView>(R.id.list_search_posts).adapter as GridPostListAdapter }
        app.await("the found post") { list().currentList?.map { it.id } == listOf(beach.id) }
        // A post search stores the found post's id in the owner's post history.
        assertEquals(setOf(beach.id), app.store.posts.postsHistory[app.owner(ann).id])
        app.view<SearchView>(R.id.search_text_view).setQuery("", false)
        // Clearing the query shows the history, with its clear button, in the same list, still
        // holding the remembered post.
        app.await("the history") { app.isShown(R.id.btn_search_text_clear_history) && list().currentList?.map { it.id } == listOf(beach.id) }
        app.click(app.row(R.id.list_search_posts, 0))
        app.await("the result list") { app.destination() == R.id.search_post_list_dest }
        app.await("the post") { app.texts(app.row(R.id.list_posts, 0)).contains("A day at the beach") }
    }

    @Test
    fun aHashtagSearchIsRememberedAndOpensItsPostsGridThenList() {
        val ann = app.account("ann@example.com", "ann")
        val older = post(ann, "Sand #beach", "needsLove")
        val newer = post(ann, "Waves #Beach #sea", "needsLove")
        app.signedIn("ann@example.com")
        // The prefix "bea" matches both "#beach" and "#Beach" but yields one row, so the hashtags
        // are counted without regard to case.
        search(2, "bea")
        app.await("the hashtag") { app.view<RecyclerView>(R.id.list_search_hashtags).adapter?.itemCount == 1 }
        val row = app.row(R.id.list_search_hashtags, 0)
        app.withText("#beach", row)
        // The remembered hashtag is stored in lower case without the "#".
        assertEquals(setOf("beach"), app.store.posts.hashtagsHistory[app.owner(ann).id])
        app.click(row)
        app.await("the hashtag's posts") { app.destination() == R.id.hash_tag_posts_dest }
        val grid = { app.view<RecyclerView>(R.id.list_hashtag_posts).adapter as GridPostListAdapter }
        // Both posts carry the tag in one case or the other. The newer post comes first.
        app.await("both posts") { grid().currentList?.map { it.id } == listOf(newer.id, older.id) }
        app.click(app.row(R.id.list_hashtag_posts, 1))
        app.await("the post list") { app.destination() == R.id.search_hashtag_post_list_dest }
        app.await("the older post") { app.texts(app.row(R.id.list_posts, 1)).contains("Sand #beach") }
    }
}
