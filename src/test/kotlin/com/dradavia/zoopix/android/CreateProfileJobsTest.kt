/*
 * Runs the profile-creation journeys end to end under Robolectric through the AppDriver rule,
 * checking each outcome against the records in app.store. Each test signs up or signs in, taps
 * views by id, and waits with await until a destination or view state appears. The helpers must
 * run in order. rexProfile returns the MainActivity, which must be captured before openAddPet
 * moves app.activity to AddPetActivity. addTom then fills and saves that activity and hands its
 * result code and intent back to the captured MainActivity through receiveResult. The avatar test
 * does the same for the gallery and the cropper, delivering each result to AddPetActivity by hand.
 */
package com.dradavia.zoopix.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Creating profiles: a business by e-mail sign-up (A5, P3, P4), another pet with a picture (P5, P7), the e-mail check (A7). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CreateProfileJobsTest {
    /**
     * The getter annotation lets JUnit find the rule on a Kotlin property, so each test gets a
     * fresh driver and store.
     */
    @get:Rule
    val app = AppDriver()

    @Test
    fun aBusinessSignsUpByEmailDescribesItselfAndReachesTheMainScreen() {
        app.launch()
        app.tapLink(R.id.txt_sign_up)
        app.await { app.destination() == R.id.main_sign_up_dest }
        app.click(R.id.btn_sign_up)
        app.await { app.destination() == R.id.sign_up_with_email_dest }
        app.type(R.id.edit_name, "Paula")
        app.type(R.id.edit_email, "paula@example.com")
        app.type(R.id.edit_password, "secret1")
        // The switch is set directly rather than clicked. The await below expects the business
        // path, which starts from this flag.
        app.view<SwitchCompat>(R.id.switch_is_business).isChecked = true
        app.click(R.id.btn_sign_up)
        app.await { app.destination() == R.id.create_business_about_dest }

        // Pressing Next with no type chosen must show the type error and keep the about step as
        // the destination.
        app.click(R.id.btn_next)
        app.await { app.view<View>(R.id.txt_type_error).visibility == View.VISIBLE }
        assertEquals(R.id.create_business_about_dest, app.destination())

        app.type(R.id.edit_name, "Paws Shop")
        // The click sits inside the await, so it repeats on each poll until a dialog exists, in
        // case the first click lands before the field reacts.
        app.await { app.click(R.id.edit_type); dialog() != null }
        // Accepting the dialog without picking keeps its preselected choice, which the next
        // assertion expects to be "Pet Store".
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals("Pet Store", app.view<TextView>(R.id.edit_type).text.toString())
        app.type(R.id.edit_description, "Food and toys.")
        app.click(R.id.btn_next)
        app.await { app.destination() == R.id.create_business_profile_dest }

        app.type(R.id.edit_username, "pawsshop")
        app.click(R.id.btn_next)
        app.await { app.destination() == R.id.sign_up_complete_dest }
        app.click(R.id.btn_next)
        app.follow()
        assertTrue(app.activity is MainActivity)
        // single() fails if sign-up stored no pet or more than one, so this also checks that no
        // duplicate record was made.
        val pet = app.store.pets.values.single()
        assertEquals(listOf("Paws Shop", "pawsshop", true, "Pet Store", "Food and toys."),
            listOf(pet.name, pet.username, pet.isBusiness, pet.businessType, pet.fields["businessDescription"]))
        assertEquals("business_owner", app.store.users.values.single().type)
    }

    @Test
    fun anotherPetWithAPictureFromTheGalleryBecomesTheProfileShown() {
        // The returned MainActivity is kept because openAddPet replaces app.activity, and addTom
        // needs this instance to receive the result.
        val main = rexProfile()
        val addPet = openAddPet()

        // The avatar picker: the gallery (with the storage permission granted), then the cropper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Without a resolver for the image GET_CONTENT intent, the package manager finds no app to
        // answer it.
        shadowOf(addPet.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
        app.click(R.id.img_avatar)
        // Position 1 of the picker's list is the gallery entry, as the comment above describes.
        dialog()!!.listView.performItemClick(null, 1, 1)
        app.idle()
        val gallery = app.startedForResult { it.action == Intent.ACTION_GET_CONTENT }
        // The picture's file URI becomes the gallery's answer. Handling it makes AddPetActivity
        // start the cropper, which is looked up next.
        shadowOf(addPet).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picture()))
        val cropping = app.startedForResult { it.component?.className?.endsWith("CropImageActivity") == true }
        // The cropper is built from the class named in its intent and driven through setup to the
        // resumed state.
        val cropper = Robolectric.buildActivity(Class.forName(cropping.component!!.className) as Class<Activity>, cropping).setup().get()
        // Clicking the view whose text is "Crop" sets the cropper's result, which is then passed
        // back unchanged to AddPetActivity.
        app.find(cropper.window.decorView) { it is TextView && it.text == "Crop" }!!.performClick()
        shadowOf(addPet).receiveResult(cropping, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        addTom(addPet, main)
        app.await { app.view<TextView>(R.id.txt_username).text.toString() == "@tom" }
        val tom = app.store.petByUsername("tom")!!
        // The server at store.root must serve the stored avatar at the small size with status 200
        // and the exact bytes saved on the pet.
        val served = OkHttpClient().newCall(Request.Builder().url("${app.store.root}/p/profile/${tom.id}/avatar?size=small").build()).execute()
        assertEquals(200, served.code())
        assertTrue(served.body()!!.bytes().contentEquals(tom.avatar!!.bytes))
    }

    /** The edit screen's add button starts AddPetActivity from the fragment: the result comes back to it. */
    @Test
    fun aPetAddedFromTheEditScreenBecomesTheOneEdited() {
        val main = rexProfile()
        app.click(R.id.image_profile)
        // Both conditions are awaited, so the editor has loaded rex's data before a new pet is
        // added from it.
        app.await { app.destination() == R.id.edit_pet_profile_dest && app.view<TextView>(R.id.edit_username).text.toString() == "rex" }
        addTom(openAddPet(), main, breedUnknown = true)
        app.await { app.view<TextView>(R.id.edit_username).text.toString() == "tom" }
        // With the breed-unknown switch on, no breed is typed, and the saved record carries
        // "Unknown".
        assertEquals("Unknown", app.store.petByUsername("tom")!!.breed)
    }

    @Test
    fun theProfileBannerResendsTheVerificationMail() {
        // An unverified account is what makes the profile tab show the verify banner.
        app.account("ann@example.com", "rex", verified = false)
        app.signedIn("ann@example.com")
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        app.await { app.view<View>(R.id.verify_container).visibility == View.VISIBLE }
        app.click(R.id.txt_verify)
        app.await { dialog()?.isShowing == true }
        assertTrue(app.texts(dialog()!!.window!!.decorView).contains(app.activity.getString(R.string.email_sent)))
        // Exactly one mail has been queued, addressed to the account's e-mail.
        assertEquals(listOf("ann@example.com"), app.store.outbox.map { it.to })

        // The mail's link verifies the address; sent again, the banner hides and the answer's message shows.
        OkHttpClient().newCall(Request.Builder().url(app.store.outbox.single().link).build()).execute().use { assertTrue(it.isSuccessful) }
        // The first dialog is dismissed so that the second tap's outcome, a toast rather than a
        // dialog, is the one checked.
        dialog()!!.dismiss()
        app.click(R.id.txt_verify)
        app.await { app.view<View>(R.id.verify_container).visibility == View.GONE }
        assertEquals("This email is already verified.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Returns the most recent dialog, or null if none has been shown. The cast throws if that
     * dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Signed in with the pet rex, on its profile tab. */
    private fun rexProfile(): MainActivity {
        app.account("ann@example.com", "rex")
        val main = app.signedIn("ann@example.com")
        app.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_tab_dest
        // Waiting for the "@rex" header ensures the profile has loaded before a caller taps
        // anything on it.
        app.await { app.view<TextView>(R.id.txt_username).text.toString() == "@rex" }
        return main
    }

    /** The add-pet button of the screen shown, and the AddPetActivity it starts. */
    private fun openAddPet(): AddPetActivity {
        app.click(R.id.btn_add_pet)
        // follow moves app.activity to the activity the click started, so the cast below needs the
        // add button to open AddPetActivity.
        app.follow()
        return app.activity as AddPetActivity
    }

    /** AddPetActivity's form (the first type, a Beagle named Tom, or "breed unknown") and the about step, saved; its result back to [main]. */
    private fun addTom(addPet: AddPetActivity, main: MainActivity, breedUnknown: Boolean = false) {
        // The click repeats on each poll until the type dialog is showing.
        app.await { app.click(R.id.edit_type); dialog()?.isShowing == true }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        if (breedUnknown) app.view<SwitchCompat>(R.id.switch_breed).isChecked = true else app.type(R.id.edit_breed, "Beagle")
        app.type(R.id.edit_name, "Tom")
        app.type(R.id.edit_username, "tom")
        app.click(R.id.btn_add_pet_save)
        // After the form saves, the about step is a fragment inside add_pet_container, and its
        // view exists only once it has been created.
        app.await { addPet.supportFragmentManager.findFragmentById(R.id.add_pet_container)?.view != null }
        // A zero-height container would mean the about step is not visible, so its save button
        // could not be reached by a user.
        assertTrue(addPet.findViewById<View>(R.id.add_pet_container).height > 0)
        app.click(addPet.supportFragmentManager.findFragmentById(R.id.add_pet_container)!!.requireView().findViewById<View>(R.id.btn_save_profile))
        // isFinishing turns true once the about step has saved and the activity has set its result
        // and finished.
        app.await { addPet.isFinishing }
        // app.activity is pointed back at main so that later view lookups and awaits search the
        // profile screen again.
        app.activity = main
        // The request intent names AddPetActivity so that receiveResult can match it to the
        // request main made, and then hand over AddPetActivity's result code and data.
        shadowOf(main).receiveResult(Intent(main, AddPetActivity::class.java), shadowOf(addPet).resultCode, shadowOf(addPet).resultIntent)
    }

    /** A picture in the gallery: a small PNG file. */
    private fun picture(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "gallery.png")
        // This is a 40 by 40 bitmap filled red, enough for the cropper to load. It is written to
        // the cache directory as PNG.
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}
