/*
 * Drives the app under Robolectric through the AppDriver rule to check profile screens. It covers
 * posts opened from your own profile's grid, the awards tab, switching between an owner's pets,
 * the contact tab's mail link, a Pet kept through a parcel, a website link saved without a scheme,
 * and every share option. Each test first seeds the driver's store with accounts, pets, posts or
 * awards, then signs in and navigates, so the data is there before any screen loads it. Each step
 * waits on an await condition rather than a fixed delay. The top-level text extension is also used
 * by SettingsJobsTest.
 */
package com.dradavia.zoopix.android

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.apiserver.AwardRecord
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.PostRecord
import com.dradavia.zoopix.apiserver.ShowRecord
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** Profiles: your own from the profile tab, another pet's from the feed (P8–P12, P17). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ProfileJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun aGridItemOfYourOwnProfileOpensItsPostsWithTheBackToolbar() {
        val rex = app.account("ann@example.com", "rex")
        app.post(rex, "Rex at the beach")
        app.post(rex, "Rex asleep")
        app.signedIn("ann@example.com")
        app.click(R.id.profile_tab_dest)
        // Checking the username as well as the destination ties the shown profile to the seeded
        // pet, not just to the profile screen.
        app.await("rex's profile") { app.destination() == R.id.main_profile_dest && app.text(R.id.txt_username) == "@rex" }

        // Clicks the grid's second row (index 1); the post list that follows must still hold both
        // of the pet's posts, not only the tapped one.
        app.click(app.row(app.shown(R.id.profile_posts), 1))
        // Waits for the list to be shown, not merely present in the view tree, before shown()
        // fetches it on the next line.
        app.await("the post list") { app.find(app.activity.window.decorView) { it.id == R.id.list_posts && it.isShown } != null }
        val list = app.shown<RecyclerView>(R.id.list_posts)
        app.await("two posts") { list.adapter?.itemCount == 2 }
        // The back toolbar is looked up two parents above the list, so the list must sit in a
        // layout whose parent also holds toolbar_back; a non-null navigation icon is what marks
        // the back variant.
        assertTrue((list.parent.parent as View).findViewById<Toolbar>(R.id.toolbar_back).navigationIcon != null)
    }

    @Test
    fun theAwardsTabListsThePetsAwards() {
        val rex = app.account("ann@example.com", "rex")
        // The show gets a fresh id from the store and two Date values taken now; only its name is
        // given as text.
        val show = ShowRecord(app.store.nextId(), Date(), Date(), "Best smile")
        for ((award, place) in listOf("gold" to 1, "top10" to 7)) {
            // Each award gets its own post, created through app.post and passed straight into the
            // AwardRecord, with places 1 and 7 on the same show.
            app.store.posts.awards += AwardRecord(app.store.nextId(), rex.id, show, app.post(rex, award), award, place)
        }
        app.signedIn("ann@example.com")
        app.click(R.id.profile_tab_dest)
        app.await("rex's profile") { app.text(R.id.txt_username) == "@rex" }
        // Tab index 2 is the third tab, which on your own profile is expected to be the awards
        // tab; the contact test uses the same index on another pet's profile.
        app.click(app.shown<TabLayout>(R.id.tabs_profile).getTabAt(2)!!.view)
        val list = app.shown<RecyclerView>(R.id.list_awards)
        app.await("two awards") { list.adapter?.itemCount == 2 }
    }

    @Test
    fun switchingToYourOtherPetShowsItsProfile() {
        val rex = app.account("ann@example.com", "rex")
        // The second pet belongs to the same owner, so the switch dialog should list at least two
        // pets.
        val tilly = app.pet(app.owner(rex), "tilly")
        app.signedIn("ann@example.com")
        app.click(R.id.profile_tab_dest)
        app.await("rex's profile") { app.text(R.id.txt_username) == "@rex" }

        app.click(app.shown<View>(R.id.btn_switch_profile))
        // The pet picker is the latest dialog, outside the activity's view tree, so it is reached
        // through ShadowDialog.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list_my_pets)
        // Waits for at least two rows, counting a missing adapter as zero.
        app.await("the pets") { (list.adapter?.itemCount ?: 0) >= 2 }
        // Picks the row holding a TextView that contains "tilly" in any case; first throws
        // NoSuchElementException when no row matches, which fails the test.
        app.click((0 until list.adapter!!.itemCount).map { app.row(list, it) }
            .first { row -> app.find(row) { (it as? TextView)?.text?.contains("tilly", ignoreCase = true) == true } != null })
        app.await("tilly's profile") { app.text(R.id.txt_username) == "@tilly" }
        // The switch must also reach the store: the owner's currentPetId becomes the second pet's
        // id.
        assertEquals(tilly.id, app.owner(rex).currentPetId)
    }

    @Test
    fun theContactTabsEmailLinkStartsTheMailApp() {
        app.account("ann@example.com", "rex")
        // A second account with a business type and a businessEmail field; as the only other pet,
        // the test expects it at position 0 of the pets to follow.
        app.account("shop@example.com", "shop", businessType = "Pet Store").fields["businessEmail"] = "hello@shop.example"
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        // Registers an activity that answers ACTION_SENDTO with a mailto scheme in Robolectric's
        // package manager, so the app's mail intent resolves to a handler.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        app.signedIn("ann@example.com")
        app.openPetToFollow(0)
        app.click(app.shown<TabLayout>(R.id.tabs_profile).getTabAt(2)!!.view)
        app.await("the e-mail address") { app.text(R.id.txt_email) == "hello@shop.example" }

        app.click(app.shown<View>(R.id.email_container))
        // nextStartedActivity removes and returns the oldest start the shadow recorded, so it is
        // the click's mail intent as long as nothing else was started earlier.
        val sent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // single() also asserts that there is exactly one recipient.
        assertEquals("hello@shop.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    /** A pet handed to another screen, or kept in a saved state, goes through a parcel. */
    @Test
    fun aMemorialPetStaysMemorialThroughAParcel() {
        // Writes a Pet with showPetMemorial set and rewinds the parcel to position 0; without the
        // rewind, the read would begin after the written data.
        val parcel = Parcel.obtain().apply { writeParcelable(Pet(7).apply { showPetMemorial = true }, 0); setDataPosition(0) }
        assertTrue(parcel.readParcelable<Pet>(Pet::class.java.classLoader)!!.showPetMemorial)
    }

    @Test
    fun aWebsiteSavedWithoutItsSchemeOpensAsAWebPage() {
        app.account("ann@example.com", "rex")
        app.account("bob@example.com", "bo").fields["website"] = "www.bo.example"
        app.signedIn("ann@example.com")
        app.openPetToFollow(0)
        app.await("the website") { app.isShown(R.id.txt_website_url) }
        app.tapLink(R.id.txt_website_url)
        assertEquals("http://www.bo.example", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun eachShareOptionOfAProfileHandsItsLinkOver() {
        app.account("ann@example.com", "rex")
        val bo = app.account("bob@example.com", "bo")
        // The expected link is the store's share root, then "/p/profile/", then the other pet's
        // id: for id 5 it is the root followed by /p/profile/5.
        val link = "${app.store.shareRoot}/p/profile/${bo.id}"
        app.signedIn("ann@example.com")
        app.openPetToFollow(0)

        // shareOption starts again from the options button each time, so each option is reached
        // through a fresh menu and share sheet.
        shareOption(R.id.txt_copy_link)
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        shareOption(R.id.txt_share_by_email)
        // Sharing by e-mail and "more options" both go through a chooser, so only the chooser
        // action is checked, not the wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.activity).nextStartedActivity.action)

        shareOption(R.id.txt_more_share_options)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.activity).nextStartedActivity.action)

        shareOption(R.id.txt_share_on_zoochat)
        val chat = shadowOf(app.activity).nextStartedActivity
        // The chat option starts GroupChannelActivity directly and passes the link as EXTRA_TEXT.
        assertEquals(GroupChannelActivity::class.java.name, chat.component!!.className)
        assertEquals(link, chat.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** The profile's options, "Share profile", then [option] of the share sheet. */
    private fun shareOption(option: Int) {
        app.click(app.shown<View>(R.id.btn_profile_options))
        // The options menu must be a framework AlertDialog; the cast throws ClassCastException for
        // any other dialog type.
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val items = menu.listView
        // The item is found by its label matching the share_profile string, so the menu's order
        // doesn't matter; first throws if the label is missing.
        val position = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == app.activity.getString(R.string.share_profile) }
        // performItemClick with a null view fires the list's item click listener for that
        // position.
        items.performItemClick(null, position, 0)
        // idle lets the click's queued work run, so the share sheet is the latest dialog when it
        // is fetched next.
        app.idle()
        val sheet = ShadowDialog.getLatestDialog()
        app.await("the share sheet") { sheet.findViewById<View>(option)?.isShown == true }
        app.click(sheet.findViewById<TextView>(option))
    }
}

/**
 * Returns the text of a shown view with the id, or null when none is shown; the cast to TextView?
 * throws if the matching view is not a TextView.
 */
internal fun AppDriver.text(id: Int): String? =
    (find(activity.window.decorView) { it.id == id && it.isShown } as TextView?)?.text?.toString()

/** From the feed's "pets to follow" to the profile of the pet at [position]. */
internal fun AppDriver.openPetToFollow(position: Int) {
    // Taps the avatar inside the row, not the row itself.
    click(row(R.id.list_pets_to_follow, position).findViewById<View>(R.id.img_pet_avatar))
    // Waits for the other-profile destination and a shown username, so callers can read the
    // profile right after this returns.
    await("the other profile") { destination() == R.id.other_profile_dest && text(R.id.txt_username) != null }
}
