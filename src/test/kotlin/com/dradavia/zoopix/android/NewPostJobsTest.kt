package com.dradavia.zoopix.android

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.SeekBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.model.MediaType
import com.dradavia.zoopix.android.view.fragment.newpost.CameraVideoFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.view.fragment.newpost.CameraPhotoFragment
import com.github.chrisbanes.photoview.PhotoView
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

/** New post (N1–N10): the gallery, the camera, the editors and Publish, from the new-post tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NewPostJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver and
     * store.
     */
    @get:Rule
    val app = AppDriver()

    @Test
    fun aGalleryPhotoIsPickedCroppedAndGoesOnToTheFiltersAndAZoomedVideoIsCroppedSquareAndPublished() {
        // Inserts photo0 (red, date_added 1000) and photo1 (blue, 1001) in the Camera bucket.
        gallery(Color.RED, Color.BLUE)
        val clip = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4").apply { writeBytes(clip()) }
        // The clip goes in with date_added 900, older than both photos. The assertions below
        // expect row 1 to be photo0 and row 2 the clip, which fits rows ordered newest first:
        // photo1, photo0, clip.
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", clip.path); put("bucket_id", 1); put("bucket_display_name", "Camera"); put("mime_type", "video/mp4")
            put("_size", clip.length()); put("date_added", 900); put("datetaken", 900_000L); put("duration", 2000)
        })
        openNewPost()
        app.click(app.row(R.id.list_gallery, 1))
        next()
        app.await("the filters") { app.destination() == R.id.filters_dest }
        // The picked row must be the red photo0, not the newer blue one.
        assertTrue(newPost().selectedMedia!!.uri!!.endsWith("photo0.png"))
        assertTrue(media().bitmap != null)

        // Back from the filters returns to the same gallery, so a second pick can be made in the
        // same session.
        app.activity.onBackPressed()
        app.await("the gallery") { app.destination() == R.id.new_post_dest }
        // The device's decoder (Robolectric's retriever, told here) gives the clip's 2 s and 64x48.
        for ((key, value) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "2000",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "64", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "48"))
            // These values are set only after the return to the gallery, but before the clip's row
            // is clicked, because picking and cropping the clip is what reads them.
            ShadowMediaMetadataRetriever.addMetadata(clip.path, key, value)
        app.click(app.row(R.id.list_gallery, 2))
        // The crop button squares a video. Its toolbar's right button then goes on to the trimmer
        // rather than the filters.
        app.click(shown(R.id.btn_crop))
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the trimmer") { app.destination() == R.id.video_edit_dest }
        val square = MovieCreator.build(media().videoFileUri!!.path!!).tracks.single().trackMetaData
        // Cropping 64x48 to a square keeps the shorter side, so the track is 48x48.
        assertEquals(48.0 to 48.0, square.width to square.height)
        app.click(shown(R.id.btn_video_trim_toolbar_right))
        app.await("publish") { app.destination() == R.id.publish_dest }
        // The frame is registered for the cropped file's path, which is the file whose thumbnail
        // Publish takes. The time -1 applies to any requested time.
        ShadowMediaMetadataRetriever.addFrame(media().videoFileUri!!.path!!, -1, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))
        app.click(shown(R.id.btn_new_post_toolbar_right))
        // Waits until the post exists and its thumbnail key is also among the uploaded media, so
        // the thumbnail upload has completed as well.
        app.await("the video post") { app.store.posts.posts.values.singleOrNull()?.thumbKey?.let { it in app.store.posts.media } == true }
        assertEquals("video/mp4", app.store.posts.posts.values.single().mimeType)
    }

    @Test
    fun theCameraTakesAPhotoForTheFilters() {
        gallery()
        openNewPost()
        // Tab 1 holds the photo camera. The capture button acts on the touch-down that press()
        // sends.
        press(capture(1, CameraPhotoFragment::class.java))
        app.await("the filters") { app.destination() == R.id.filters_dest }
        // After colors() drops transparent pixels, the captured picture must be plain grey.
        assertEquals(listOf(Color.GRAY), colors(media().bitmap!!))
    }

    /** The capture button of the camera page at [tab], once the user has chosen that tab. */
    private fun capture(tab: Int, page: Class<out Fragment>): View {
        // The tab is chosen through its view's click, as a user's tap would choose it, and then
        // the looper is idled so the page shows.
        app.shown<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.view.performClick()
        app.idle()
        // More than one page can hold a view with this id, so the match also requires that the
        // view's owning fragment is of the class [page].
        return app.find(app.activity.window.decorView) { it.id == R.id.btn_capture && page.isInstance(FragmentManager.findFragment<Fragment>(it)) }!!
    }

    private fun press(v: View) {
        // Sends only ACTION_DOWN with no matching UP. The views pressed this way react on
        // touch-down, and idle() lets the work they post run.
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
        // The stored width and height must match the uploaded JPEG's own decoded size.
        assertEquals(post.imageWidth to post.imageHeight, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height })
        val logs = app.store.posts.logs.joinToString()
        // The joined logs double as the failure message, so a missing event shows what was logged
        // instead.
        assertTrue(logs, "S3_upload_started" in logs && "S3_upload_complete" in logs)
    }

    @Test
    fun aShelterPostsAnAdoptablePetWithItsUrl() {
        gallery(Color.RED)
        // A Shelter business account makes the category switch appear on Publish. The other tests'
        // default account does not need it.
        openNewPost(app.account("shelter@example.com", "paws", businessType = "Shelter"))
        toPublish()
        app.await("the category") { shown(R.id.switch_category).isShown }
        // Turning the switch on goes straight to the extra-info screen for the adoption URL.
        shown(R.id.switch_category).performClick()
        app.await("the URL screen") { app.destination() == R.id.publish_additional_info_dest }
        (shown(R.id.edit_url) as EditText).setText("https://paws.example.com/rex")
        app.click(shown(R.id.btn_save_additional_info))
        app.await("publish") { app.destination() == R.id.publish_dest }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the post") { app.store.posts.posts.isNotEmpty() }
        val post = app.store.posts.posts.values.single()
        // A shelter's adoptable pet is posted with the needsLove category and the URL that was
        // entered.
        assertEquals("needsLove" to "https://paws.example.com/rex", post.category to post.needsLoveURL)
    }

    @Test
    fun theCameraRecordsAVideoThatIsReviewedTrimmedAndPublished() {
        gallery()
        openNewPost()
        record(clip())
        app.click(shown(R.id.btn_video_review_toolbar_right))
        app.await("the trimmer") { app.destination() == R.id.video_edit_dest }
        // The start handle dragged to the middle: the second half is kept.
        val range = app.view<ViewGroup>(R.id.k4l_video_trimmer).getChildAt(2)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to range.width / 2f, MotionEvent.ACTION_UP to range.width / 2f))
            range.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        app.click(shown(R.id.btn_video_trim_toolbar_right))
        app.await("publish") { app.destination() == R.id.publish_dest }
        val path = media().videoFileUri!!.path!!
        val trimmed = MovieCreator.build(path).tracks.single()
        // The clip runs 2 s at ten frames a second, which is 20 samples. Keeping the second half
        // leaves 10 samples. duration*1000/timescale converts track units to milliseconds, so 1 s
        // gives 1000.
        assertEquals(10 to 1000L, trimmed.samples.size to trimmed.duration * 1000 / trimmed.trackMetaData.timescale)

        // The device's decoder (Robolectric's retriever, told here) gives the clip's red 64x48 frame.
        ShadowMediaMetadataRetriever.addFrame(path, -1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // With no network the post fails: that is told, and Post is back for another try.
        app.offline()
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the failure told") { ShadowToast.getTextOfLatestToast() == app.activity.getString(R.string.message_failed_to_publish) }
        // After the failure the Post button must show again, so the same click can retry.
        app.await("Post again") { app.isShown(R.id.btn_new_post_toolbar_right) }
        app.online()
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the video post and its thumbnail") { app.store.posts.posts.values.singleOrNull()?.thumbKey?.let { it in app.store.posts.media } == true }
        val post = app.store.posts.posts.values.single()
        // The width and height come from the 64x48 frame registered above, so the trimmed video
        // keeps the clip's size.
        assertEquals(listOf("video/mp4", 64, 48), listOf(post.mimeType, post.imageWidth, post.imageHeight))
        // The uploaded bytes must be exactly the trimmed file on disk, not a re-encoding.
        assertTrue(File(path).readBytes().contentEquals(app.store.posts.media.getValue(post.mediaKey!!).bytes))
    }

    @Test
    fun aRecordingTheTrimmerCannotReadLeavesTheTrimmerReadyAgain() {
        gallery()
        openNewPost()
        // An empty file stands in for the recording, so the trimmer cannot parse it.
        record(ByteArray(0))
        app.click(shown(R.id.btn_video_review_toolbar_right))
        app.await("the trimmer") { app.destination() == R.id.video_edit_dest }
        val save = shown(R.id.btn_video_trim_toolbar_right)
        app.click(save)
        // The save button is re-enabled once the trim fails. The test waits for that instead of a
        // navigation.
        app.await("the trim's error") { save.isEnabled }
        assertEquals(R.id.video_edit_dest, app.destination())
        // The media still points at the recording's own cache file, not at a trimmed output.
        assertTrue(media().videoFileUri!!.path!!.contains("video-"))
    }

    /** A 2 s red MP4, ten frames a second (made with ffmpeg). */
    private fun clip() = javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()

    /**
     * Records on the video page, the camera writing [video], and stops: the review opens. The
     * button's 60 s progress animation would run the host's clock past the recording's auto-stop
     * at once, so animations are off, as a device's developer setting turns them off.
     */
    private fun record(video: ByteArray) {
        // Tab 2 holds the video camera.
        val button = capture(2, CameraVideoFragment::class.java)
        // ValueAnimator's duration scale is static and shared across the process, so the finally
        // block restores it even when an assertion fails.
        ValueAnimator.setDurationScale(0f)
        try {
            press(button)
            // The first press creates exactly one video-* file in the cache, which single()
            // insists on. The test overwrites it with [video] as the camera's output.
            RuntimeEnvironment.getApplication().cacheDir.listFiles()!!.single { it.name.startsWith("video-") }.writeBytes(video)
            // While recording the app must still be on the new-post page. Only the second press
            // stops the recording and opens the review.
            assertEquals(R.id.new_post_dest, app.destination())
            press(button)
        } finally {
            ValueAnimator.setDurationScale(1f)
        }
        app.await("the review") { app.destination() == R.id.video_review_dest }
    }

    @Test
    fun petsTaggedOnANewPhotoArePostedWithIt() {
        gallery(Color.RED)
        // Each account's pet name is the username that the tag search finds.
        val max = app.account("max@example.com", "max")
        val bella = app.account("bella@example.com", "bella")
        openNewPost()
        toPublish()
        app.click(shown(R.id.tag_pet_container))
        tag("max")
        tag("bella")
        app.click(shown(R.id.btn_save_edit_tag))
        app.await("publish") { app.destination() == R.id.publish_dest }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the post") { app.store.posts.posts.isNotEmpty() }
        // Tags are compared as a set of pet ids, so their order does not matter.
        assertEquals(setOf(max.id, bella.id), app.store.posts.posts.values.single().photoTags.map { it.get("petId").asInt }.toSet())
    }

    @Test
    fun aPetTaggedOnYourPostReachesItsTags() {
        val rex = app.account("ann@example.com", "rex")
        // A second pet, max, of ann's owner. The post below is made as max, so it is ann's own
        // post.
        val mine = app.pet(app.owner(rex), "max")
        val bella = app.account("bella@example.com", "bella")
        app.follow(rex, mine)
        // The post is given a width and height before the editor opens it.
        val post = app.post(mine, "Max at the park").apply { imageWidth = 60; imageHeight = 40 }
        app.signedIn("ann@example.com")
        // Row 0 of the feed is this post. Its options menu leads to Edit.
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.txt_post_options))
        app.menuItem(R.id.post_option_edit)
        app.await("the editor") { app.destination() == R.id.edit_post_dest }
        app.click(R.id.txt_pet_tags)
        tag("bella")
        app.click(shown(R.id.btn_save_edit_tag))
        // The test waits on the store's record itself, so the tags were saved through to the store
        // and not just held in the app.
        app.await("the tags saved") { post.photoTags.isNotEmpty() }
        // Only bella is tagged here, so the list must hold her id alone.
        assertEquals(listOf(bella.id), post.photoTags.map { it.get("petId").asInt })
    }

    /** On the tags screen: a tap on the photo, then the pet [username] found by name. */
    private fun tag(username: String) {
        app.await("the tags screen") { app.destination() == R.id.edit_post_tags_dest }
        val photo = shown(R.id.frame_layout_tag_pet)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A DOWN and UP at (10, 10) form a tap on the photo, which places a tag there and
            // opens the pet search.
            photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        app.idle()
        app.await("the pet search") { app.destination() == R.id.add_pet_tag_dest }
        app.type(R.id.edit_value, username)
        // The test waits for the search results to include the name, so row 0 below is taken from
        // the filtered list.
        app.await("$username found") { app.isShown(R.id.list_pets_to_tag) && app.texts(shown(R.id.list_pets_to_tag)).contains(username) }
        app.click(app.row(R.id.list_pets_to_tag, 0))
        app.await("the tags screen") { app.destination() == R.id.edit_post_tags_dest }
    }

    @Test
    fun aZootivityGoesIntoTheCaption() {
        gallery(Color.RED)
        openNewPost()
        toPublish()
        app.type(R.id.txt_publish_title, "Nap time ")
        // "Nap time " is 9 characters, so selection 9 puts the cursor at the end, where the
        // zootivity is inserted.
        app.view<EditText>(R.id.txt_publish_title).setSelection(9)
        // The zootivity list comes from the search view model, so it must have loaded before its
        // button is used.
        app.await("the zootivities") { searchZootivitiesLoaded() }
        app.click(shown(R.id.txt_zootivity))
        app.click(app.row(R.id.zootivities_list, 0))
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the post") { app.store.posts.posts.isNotEmpty() }
        // The caption is the typed 9 characters followed by the first zootivity's text and a
        // trailing space.
        assertEquals("Nap time Sleepy Sunday ", app.store.posts.posts.values.single().title)
    }

    /**
     * The activity-scoped instance is the one the assertions read the gallery's selection and
     * albums from.
     */
    private fun newPost() = ViewModelProviders.of(app.activity as FragmentActivity).get(NewPostViewModel::class.java)

    private fun searchZootivitiesLoaded() =
        ViewModelProviders.of(app.activity as FragmentActivity).get(SearchViewModel::class.java).zootivitiesLiveData.value != null

    @Test
    fun aPhotoPickedFromOtherComesBackToTheGallery() {
        gallery(Color.RED)
        openNewPost()
        // A document picker is registered for GET_CONTENT of any type, so the app's intent
        // resolves to an activity under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(ComponentName("com.android.documentsui", "Picker"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(ComponentName("com.android.documentsui", "Picker"),
            IntentFilter(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        // Choosing the OTHER album launches the picker instead of listing local media.
        app.view<Spinner>(R.id.spinner_album_selector).setSelection(newPost().albums.value!!.indexOfFirst { it.mediaType == MediaType.OTHER })
        app.idle()
        val picker = app.startedForResult { it.action == Intent.ACTION_GET_CONTENT }
        // The result gives back a file URI for a green 60x40 PNG, as the picker would return.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("picked.png", Color.GREEN))))
        app.idle()
        next()
        app.await("the filters") { app.destination() == R.id.filters_dest }
        // The picked photo, copied into the cache by the gallery page; under Robolectric's legacy graphics a Canvas draws
        // no pixels, so the crop has the photo's size but not its colour.
        val picked = newPost().selectedMedia!!.uri!!
        // The gallery copies the picked file into the cache under an image- name, and the
        // selection points at that copy.
        assertTrue(picked, picked.startsWith(File(RuntimeEnvironment.getApplication().cacheDir, "image-").path))
        // The 60x40 size checks that the picked photo, not a gallery one, reached the filters.
        assertEquals(60 to 40, media().bitmap!!.let { it.width to it.height })
    }

    @Test
    fun anAlbumHoldsTheMediaOfItsOwnFolderAlone() {
        // With no colours, gallery() only registers the provider and MIME mappings, so the
        // device's only photos are the two added below.
        gallery()
        // Two folders of the device: Pets, and Pets old, whose path holds "Pets" too.
        for ((i, folder) in listOf("Pets", "Pets old").withIndex()) {
            File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder).mkdirs()
            // The folders get bucket ids 2 and 3 and dates 1000 and 1001.
            photo(file("$folder/photo.png", Color.RED), 2 + i, folder, i)
        }
        openNewPost()
        // The test waits for four albums. The two folders below are among them.
        app.await("the albums") { newPost().albums.value?.size == 4 }
        val albums = newPost().albums.value!!
        // Each folder counts one photo. A match on the path's "Pets" would have given Pets two.
        assertEquals(listOf(1, 1), listOf("Pets", "Pets old").map { name -> albums.single { it.folderName == name }.count })
        app.view<Spinner>(R.id.spinner_album_selector).setSelection(albums.indexOfFirst { it.folderName == "Pets" })
        app.await("the one photo of Pets") { app.view<RecyclerView>(R.id.list_gallery).adapter?.itemCount == 1 }
    }

    /** Next, once the picked photo shows: the crop is cut from the preview's place, none without one. */
    private fun next() {
        // Waits for the preview's drawable before Next is clicked.
        app.await("the preview") { app.view<PhotoView>(R.id.image_gallery_selected).drawable != null }
        app.click(shown(R.id.btn_new_post_toolbar_right))
    }

    @Test
    fun aPetEntersThePetShowFromItsPostButton() {
        gallery(Color.RED)
        openNewPost(from = R.id.petshow_tab_dest)
        toPublish()
        // Entering from the pet show's post button turns the pet-show switch on by itself.
        app.await("the pet show switch on") { (shown(R.id.switch_petshow_category) as SwitchCompat).isChecked }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the pet show after posting") { app.destination() == R.id.petshow_feed_dest && app.store.posts.posts.isNotEmpty() }
        val post = app.store.posts.posts.values.single()
        // The post joins the show that the store reports as current.
        assertEquals("petshow" to app.store.posts.currentShow().id, post.category to post.showId)
    }

    @Test
    fun aFilterAndABrightnessEditGoOnToPublishAndACancelledContrastDoesNot() {
        gallery(Color.RED)
        openNewPost()
        app.click(app.row(R.id.list_gallery, 0))
        next()
        app.await("the filter thumbnails") { app.destination() == R.id.filters_dest && app.isShown(R.id.list_filters) &&
            (app.view<RecyclerView>(R.id.list_filters).adapter?.itemCount ?: 0) > 1 }
        // Row 1 is the Clarendon filter, as the next assertion checks.
        app.click(app.row(R.id.list_filters, 1))
        app.await("the filtered preview") { media().filteredBitmapThumbnail != null }
        assertEquals("Clarendon", media().filter!!.name)
        // Filtering changes the red thumbnail's colours.
        assertTrue(colors(media().filteredBitmapThumbnail!!) != listOf(Color.RED))
        app.click(shown(R.id.btn_filters_toolbar_right))
        app.await("the editor") { app.destination() == R.id.edit_photo_dest }
        slide(R.id.btn_brightness, R.id.seekbar_brightness, 0.75f)
        app.click(shown(R.id.btn_done_edit))
        slide(R.id.btn_contrast, R.id.seekbar_contrast, 0.9f)
        // Cancel discards the contrast change, so contrast stays at 1.0 while Done keeps the
        // brightness.
        app.click(shown(R.id.btn_cancel_edit))
        val brightness = media().brightnessFinal
        assertTrue("$brightness", brightness > 0)
        assertEquals(1.0f, media().contrastFinal)
        app.click(shown(R.id.btn_edit_image_toolbar_right))
        app.await("publish") { app.destination() == R.id.publish_dest }
        // Filter and brightness both carry through to Publish.
        assertEquals("Clarendon" to brightness, media().filter?.name to media().brightnessFinal)
        // A new editor, opened again from the filters, starts the brightness bar at the committed
        // value, so Done keeps it.
        app.activity.onBackPressed()
        app.await("the editor again") { app.destination() == R.id.edit_photo_dest }
        app.activity.onBackPressed()
        app.await("the filters again") { app.destination() == R.id.filters_dest }
        app.click(shown(R.id.btn_filters_toolbar_right))
        app.await("a new editor") { app.destination() == R.id.edit_photo_dest }
        // Opening the brightness bar in the new editor and pressing Done without a move must keep
        // the committed brightness, not reset it.
        press(shown(R.id.btn_brightness))
        app.click(shown(R.id.btn_done_edit))
        assertEquals(brightness, media().brightnessFinal)
        app.click(shown(R.id.btn_edit_image_toolbar_right))
        app.await("publish again") { app.destination() == R.id.publish_dest }
        app.click(shown(R.id.btn_new_post_toolbar_right))
        app.await("the post") { app.store.posts.posts.isNotEmpty() }
    }

    /** In the editor: the adjustment [button], then a tap at [fraction] of its seek bar [bar]'s width. */
    private fun slide(button: Int, bar: Int, fraction: Float) {
        press(shown(button))
        val seek = app.view<SeekBar>(bar)
        // The tap falls at [fraction] of the track inside the padding. For example, width 200 with
        // 16 padding on each side at 0.75 gives 16 + 168 × 0.75 = 142.
        val x = seek.paddingLeft + (seek.width - seek.paddingLeft - seek.paddingRight) * fraction
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The event is centred vertically on the bar.
            seek.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, seek.height / 2f, 0))
        app.idle()
        // Both callers use a fraction above one half, so the progress must pass the middle.
        assertTrue(seek.progress > seek.max / 2)
    }

    /** From the gallery's first photo through the filters and the editor to Publish. */
    private fun toPublish() {
        app.click(app.row(R.id.list_gallery, 0))
        next()
        app.await("the filters") { app.destination() == R.id.filters_dest }
        app.click(shown(R.id.btn_filters_toolbar_right))
        app.await("the editor") { app.destination() == R.id.edit_photo_dest }
        app.click(shown(R.id.btn_edit_image_toolbar_right))
        app.await("publish") { app.destination() == R.id.publish_dest }
    }

    /**
     * Looks the view up through the driver by id.
     */
    private fun shown(id: Int): View = app.view(id)

    /** The colours a picture shows, less the transparent margin a crop can leave. */
    private fun colors(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .filter { Color.alpha(it) > 0 }.distinct()

    /**
     * The activity-scoped instance shared by the filters, editor, trimmer and publish screens, as
     * the assertions here read it.
     */
    private fun media() = ViewModelProviders.of(app.activity as androidx.fragment.app.FragmentActivity).get(MediaViewModel::class.java)

    /** The new-post tab, or the pet show's post button when [from] is the pet-show tab. */
    private fun openNewPost(pet: PetRecord = app.account("ann@example.com", "rex"), from: Int = R.id.new_post_tab_dest) {
        // The gallery reads the device's media only with storage permission, so it is granted
        // before the tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Signs in as the owner of [pet]. The default is ann's rex.
        app.signedIn(app.owner(pet).email)
        app.click(from)
        // The pet show's own post button is reached through the pet-show feed, not through the
        // new-post tab.
        if (from == R.id.petshow_tab_dest) {
            app.await("the pet show") { app.destination() == R.id.petshow_feed_dest }
            app.click(R.id.btn_post)
        }
        // The test waits for the gallery list to show, since the tests click its rows next.
        app.await("the gallery") { app.destination() == R.id.new_post_dest && app.view<View>(R.id.list_gallery).isShown }
    }

    /** The device's gallery: one photo of each plain colour, newest last. */
    private fun gallery(vararg colors: Int) {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // MIME types are looked up by file extension, so these mappings let the app find the types
        // of png, avi and mp4 files.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png"); addExtensionMimeTypeMapping("avi", "video/x-msvideo")
            addExtensionMimeTypeMapping("mp4", "video/mp4")
        }
        // Photo i is named photoi.png in bucket 1, Camera, so the first colour is photo0.png.
        colors.forEachIndexed { i, color -> photo(file("photo$i.png", color), 1, "Camera", i) }
    }

    /** The photo [f] in the device's media store, in the folder [bucket] numbered [bucketId]; a higher [i] is newer. */
    private fun photo(f: File, bucketId: Int, bucket: String, i: Int) {
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", f.path); put("bucket_id", bucketId); put("bucket_display_name", bucket); put("mime_type", "image/png")
            // date_added and datetaken both rise with [i], so either column sorts a higher [i] as
            // newer.
            put("_size", f.length()); put("date_added", 1000 + i); put("datetaken", 1000_000L + i)
        })
    }

    /**
     * A sub-folder in [name] must already exist, as the album test makes it with mkdirs().
     */
    private fun file(name: String, color: Int) = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name).also { f ->
        val b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // PNG is lossless, so each pixel keeps the exact colour and the quality value has no
        // effect.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The device's media store: tables of the images and videos, queried as MediaStore's provider is. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * An in-memory SQLite database made when the provider is created. It is lost at the end of
         * each test's run.
         */
        private val db = SQLiteDatabase.create(null).apply {
            // The columns are untyped, so each row keeps whatever value types the inserts give.
            for (t in listOf("images", "video")) execSQL("create table $t(bucket_id, bucket_display_name, datetaken, _data, " +
                "date_added, mime_type, _size, duration)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            db.query(uri.pathSegments[1], p, s?.let { "($it)" }, a, null, null, o)
        /**
         * Returns the URI it was given, not a URI for the new row.
         */
        override fun insert(uri: Uri, values: ContentValues?) = uri.also { db.insert(it.pathSegments[1], null, values) }
        /**
         * No type is reported for any URI.
         */
        override fun getType(uri: Uri): String? = null
        /**
         * Nothing is updated or deleted, and 0 rows is reported.
         */
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
