package com.dradavia.zoopix.android

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.view.fragment.newpost.CameraPhotoFragment
import com.google.android.material.tabs.TabLayout
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.dradavia.zoopix.android.view.viewmodel.NewPostViewModel
import com.dradavia.zoopix.apiserver.PetRecord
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
import java.io.File

/** New post (N1–N10): the gallery, the camera, the editors and Publish, from the new-post tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NewPostJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun aGalleryPhotoIsPickedCroppedAndGoesOnToTheFilters() {
        gallery(Color.RED, Color.BLUE)
        openNewPost()
        app.click(app.row(R.id.list_gallery, 1))
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the filters") { app.destination() == R.id.filters_dest }
        assertTrue(ViewModelProviders.of(app.activity as FragmentActivity).get(NewPostViewModel::class.java).selectedMedia!!.uri!!.endsWith("photo0.png"))
        assertTrue(media().bitmap != null)
    }

    @Test
    fun theCameraTakesAPhotoForTheFilters() {
        gallery()
        openNewPost()
        press(capture(1, CameraPhotoFragment::class.java))
        app.await("the filters") { app.destination() == R.id.filters_dest }
        assertEquals(listOf(Color.GRAY), colors(media().bitmap!!))
    }

    /** The capture button of the camera page at [tab], once the user has chosen that tab. */
    private fun capture(tab: Int, page: Class<out Fragment>): View {
        app.shown<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.view.performClick()
        app.idle()
        return app.find(app.activity.window.decorView) { it.id == R.id.btn_capture && page.isInstance(FragmentManager.findFragment<Fragment>(it)) }!!
    }

    private fun press(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        app.idle()
    }

    @Test
    fun aPhotoIsUploadedThenPublishedAndItsUploadIsLogged() {
        gallery(Color.RED)
        openNewPost()
        toPublish()
        (shown(R.id.txt_publish_title) as EditText).apply { setText("Rex at the beach") }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the feed after posting") { app.destination() == R.id.feed_dest }
        val post = app.store.posts.posts.values.single()
        assertEquals("Rex at the beach", post.title)
        val jpeg = app.store.posts.media.getValue(post.mediaKey!!).bytes
        assertEquals(post.imageWidth to post.imageHeight, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height })
        val logs = app.store.posts.logs.joinToString()
        assertTrue(logs, "S3_upload_started" in logs && "S3_upload_complete" in logs)
    }

    @Test
    fun aShelterPostsAnAdoptablePetWithItsUrl() {
        gallery(Color.RED)
        openNewPost(app.account("shelter@example.com", "paws", businessType = "Shelter"))
        toPublish()
        app.await("the category") { shown(R.id.switch_category).isShown }
        shown(R.id.switch_category).performClick()
        app.await("the URL screen") { app.destination() == R.id.publish_additional_info_dest }
        (shown(R.id.edit_url) as EditText).setText("https://paws.example.com/rex")
        app.click(shown(R.id.btn_save_additional_info))
        app.await("publish") { app.destination() == R.id.publish_dest }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the post") { app.store.posts.posts.isNotEmpty() }
        val post = app.store.posts.posts.values.single()
        assertEquals("needsLove" to "https://paws.example.com/rex", post.category to post.needsLoveURL)
    }

    @Test
    fun aPetEntersThePetShowFromItsPostButton() {
        gallery(Color.RED)
        openNewPost(from = R.id.petshow_tab_dest)
        toPublish()
        app.await("the pet show switch on") { (shown(R.id.switch_petshow_category) as SwitchCompat).isChecked }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the pet show after posting") { app.destination() == R.id.petshow_feed_dest && app.store.posts.posts.isNotEmpty() }
        val post = app.store.posts.posts.values.single()
        assertEquals("petshow" to app.store.posts.currentShow().id, post.category to post.showId)
    }

    /** From the gallery's first photo through the filters and the editor to Publish. */
    private fun toPublish() {
        app.click(app.row(R.id.list_gallery, 0))
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the filters") { app.destination() == R.id.filters_dest }
        app.click(shown(R.id.btn_filters_toolbar_right))
        app.await("the editor") { app.destination() == R.id.edit_photo_dest }
        app.click(shown(R.id.btn_edit_image_toolbar_right))
        app.await("publish") { app.destination() == R.id.publish_dest }
    }

    private fun shown(id: Int): View = app.view(id)

    /** The colours a picture shows, less the transparent margin a crop can leave. */
    private fun colors(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .filter { Color.alpha(it) > 0 }.distinct()

    private fun media() = ViewModelProviders.of(app.activity as androidx.fragment.app.FragmentActivity).get(MediaViewModel::class.java)

    /** The new-post tab, or the pet show's post button when [from] is the pet-show tab. */
    private fun openNewPost(pet: PetRecord = app.account("ann@example.com", "rex"), from: Int = R.id.new_post_tab_dest) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.signedIn(app.owner(pet).email)
        app.click(from)
        if (from == R.id.petshow_tab_dest) {
            app.await("the pet show") { app.destination() == R.id.petshow_feed_dest }
            app.click(R.id.btn_post)
        }
        app.await("the gallery") { app.destination() == R.id.new_post_dest && app.view<View>(R.id.list_gallery).isShown }
    }

    /** The device's gallery: one photo of each plain colour, newest last. */
    private fun gallery(vararg colors: Int) {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png"); addExtensionMimeTypeMapping("avi", "video/x-msvideo")
            addExtensionMimeTypeMapping("mp4", "video/mp4")
        }
        colors.forEachIndexed { i, color ->
            val f = file("photo$i.png", color)
            RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", f.path); put("bucket_id", 1); put("bucket_display_name", "Camera"); put("mime_type", "image/png")
                put("_size", f.length()); put("date_added", 1000 + i); put("datetaken", 1000_000L + i)
            })
        }
    }

    private fun file(name: String, color: Int) = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name).also { f ->
        val b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The device's media store: tables of the images and videos, queried as MediaStore's provider is. */
    class MediaStoreStandIn : ContentProvider() {
        private val db = SQLiteDatabase.create(null).apply {
            for (t in listOf("images", "video")) execSQL("create table $t(bucket_id, bucket_display_name, datetaken, _data, " +
                "date_added, mime_type, _size, duration)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            db.query(uri.pathSegments[1], p, s?.let { "($it)" }, a, null, null, o)
        override fun insert(uri: Uri, values: ContentValues?) = uri.also { db.insert(it.pathSegments[1], null, values) }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
