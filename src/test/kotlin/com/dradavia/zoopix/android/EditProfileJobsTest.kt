/*
 * Runs the profile editor journeys under Robolectric through the AppDriver rule. openEditor signs
 * in, opens the profile tab and taps the profile image. Each test then types into the form, saves,
 * and polls the store record until the new field value is there. assertReachable checks that rows
 * lower in the scrolling form have been laid out.
 */
package com.dradavia.zoopix.android

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Editing your pet from its profile: the profile form and "About me" (P13–P16). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class EditProfileJobsTest {
    /**
     * The getter annotation lets JUnit find the rule on the Kotlin property. Each test starts with
     * its own driver.
     */
    @get:Rule
    val app = AppDriver()

    private fun openEditor(email: String = "ann@example.com", username: String = "rex") {
        app.signedIn(email)
        app.click(R.id.profile_tab_dest)
        // The header must show "@" followed by the username before the profile image is tapped.
        app.await("the own profile") { app.text(R.id.txt_username) == "@$username" }
        app.click(app.shown<View>(R.id.image_profile))
        // Either form counts as open: the pet form showing "Rex" or the business form showing
        // "Shop". This lets both account kinds share the helper.
        app.await("the editor") { app.text(R.id.edit_name) == "Rex" || app.text(R.id.edit_biz_name) == "Shop" }
    }

    /** On the small screen the form scrolls: these rows, below the fold, have their height and can be reached. */
    private fun assertReachable(vararg ids: Int) = ids.forEach {
        // The resource entry name is the failure message, so a failing row is named. A height of
        // zero means the row was never laid out.
        assertTrue(app.activity.resources.getResourceEntryName(it), app.shown<View>(it).height > 0)
    }

    @Test
    fun aBusinessEditsItsProfileAndItsAboutUs() {
        val shop = app.account("shop@example.com", "shop", businessType = "Pet Store")
        openEditor("shop@example.com", "shop")
        assertReachable(R.id.edit_biz_username, R.id.edit_biz_url, R.id.img_avatar)
        app.type(R.id.edit_biz_email, "hello@shop.example")
        app.click(app.shown<View>(R.id.btn_save_profile))
        // The await polls the store's record directly, so it passes only once the save has reached
        // the stored fields.
        app.await("the save") { shop.fields["businessEmail"] == "hello@shop.example" }

        app.await("the profile") { app.text(R.id.txt_username) == "@shop" }
        // Tapping the profile image opens the editor again, and from there the About us screen.
        app.click(app.shown<View>(R.id.image_profile))
        app.click(app.shown<View>(R.id.btn_edit_about_us))
        app.await("about us") { app.text(R.id.edit_history) != null }
        assertReachable(R.id.edit_mission, R.id.edit_president, R.id.edit_services)
        app.type(R.id.edit_history, "Since 1999")
        app.click(app.shown<View>(R.id.btn_save_profile))
        app.await("the save") { shop.fields["businessHistory"] == "Since 1999" }
    }

    @Test
    fun theEditedNameAndGenderAreSaved() {
        val rex = app.account("ann@example.com", "rex")
        openEditor()
        assertReachable(R.id.edit_name, R.id.edit_username, R.id.edit_type, R.id.linear_change_photo, R.id.radio_gender)
        // An empty name must be refused with the required-field error on the field, before any
        // save.
        app.type(R.id.edit_name, "")
        app.click(app.shown<View>(R.id.btn_save_profile))
        assertEquals(app.activity.getString(R.string.error_field_required), app.shown<EditText>(R.id.edit_name).error)

        app.type(R.id.edit_name, "Rexy")
        app.shown<RadioButton>(R.id.radio_female).performClick()
        app.click(app.shown<View>(R.id.btn_save_profile))
        app.await("the save") { rex.name == "Rexy" }
        // The gender chosen with the radio button is stored as "female" in the record's fields.
        assertEquals("female", rex.fields["gender"])
    }

    @Test
    fun aRelationEditedInTheMentionsEditorComesBackAndIsSaved() {
        val rex = app.account("ann@example.com", "rex")
        // The second account gives @bo a pet to refer to, while @cyrus has none. Both mentions are
        // still expected to be saved as typed.
        app.account("bob@example.com", "bo")
        openEditor()
        app.click(app.shown<View>(R.id.btn_edit_about_me))
        // The field must be shown, not just present in the hierarchy, before it is focused.
        app.await("about me") { app.find(app.activity.window.decorView) { it.id == R.id.edit_cousins && it.isShown } != null }

        editInTheMentionsEditor(R.id.edit_cousins, "Molly and @bo")
        editInTheMentionsEditor(R.id.edit_best_friend, "@cyrus")
        // Editing the second field must leave the first field's text as it was.
        assertEquals("Molly and @bo", app.text(R.id.edit_cousins))

        app.click(app.shown<View>(R.id.btn_save_profile))
        app.await("the save") { rex.fields["bestFriend"] == "@cyrus" }
        assertEquals("Molly and @bo", rex.fields["cousins"])
    }

    /** Focuses a relation field on About me, types [text] in the mentions editor and saves it back to the field. */
    private fun editInTheMentionsEditor(fieldId: Int, text: String) {
        // Focusing the field is what opens the mentions editor. idle lets the focus change be
        // handled before polling for it.
        app.shown<EditText>(fieldId).requestFocus()
        app.idle()
        app.await("the mentions editor") { app.find(app.activity.window.decorView) { it.id == R.id.edit_value && it.isShown } != null }
        app.shown<EditText>(R.id.edit_value).setText(text)
        // The mentions editor's save button shares the form's id. shown picks the visible one,
        // which saves the text back into the field.
        app.click(app.shown<View>(R.id.btn_save_profile))
        app.await("the field") { app.text(fieldId) == text }
    }
}
