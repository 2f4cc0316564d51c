/*
 * Shows the device's media in a grid for a new post, previews the chosen image or looping video
 * above it, and gates all of this behind the storage permission. onCreate takes the
 * activity-scoped view models and builds the grid adapter, whose taps go into selectMedia.
 * onViewCreated wires the toolbar, the grid, the crop toggle and the LiveData observers, then
 * either shows the gallery and loads albums or asks for permission. selectMedia is the one place
 * that swaps the preview; it shares the single player field with releasePlayer and
 * initializePlayer and records the choice in both the adapter and NewPostViewModel. Files picked
 * through the system picker are copied into the cache directory and then shown through the same
 * selectMedia path.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.appbar.AppBarLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Album
import com.dradavia.zoopix.android.model.GalleryMedia
import com.dradavia.zoopix.android.model.MediaType
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.FileUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SelectPictureUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.DisableableAppBarLayoutBehavior
import com.dradavia.zoopix.android.view.GridLinesView
import com.dradavia.zoopix.android.view.MyViewPager
import com.dradavia.zoopix.android.view.activity.OnSelectedDelegate
import com.dradavia.zoopix.android.view.adapter.GalleryListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.StopVideoCropProcessListener
import com.dradavia.zoopix.android.view.fragment.CheckPermissionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.dradavia.zoopix.android.view.viewmodel.NewPostViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetTagsViewModel

import java.io.File
import java.util.Calendar

import kotlin.jvm.JvmStatic

import timber.log.Timber

/**
 * Serves as its own permission checker, ffmpeg crop stopper, pager selection delegate and album
 * spinner listener, so all of these callbacks land on this fragment's state.
 */
class GalleryFragment : ZoopixFragment(), CheckPermissionsListener,
    StopVideoCropProcessListener, OnSelectedDelegate,
    AdapterView.OnItemSelectedListener {
    // Media
    var ffmpeg: FFmpeg? = null
    /**
     * Four-column grid manager; lateinit and assigned in onViewCreated, so it must not be read
     * before the view exists.
     */
    private lateinit var viewManager: GridLayoutManager
    /**
     * Created in onCreate, before any view exists, so onViewCreated can attach it; a tapped grid
     * item calls selectMedia with isGalleryTabSelected left false.
     */
    lateinit var viewAdapter: GalleryListAdapter

    /**
     * At most one player exists: initializePlayer creates it only when this is null, and
     * releasePlayer releases it and sets it back to null.
     */
    var player: SimpleExoPlayer? = null
    /**
     * Read and always reset to false by onSelected; while true, a permission granted in the
     * meantime reruns the granted path.
     */
    var openedSettings: Boolean = false

    /**
     * Nullable because it is only assigned when an activity is attached in onCreate; scoping it to
     * the activity lets other fragments of the same activity share the same instance.
     */
    var viewModel: NewPostViewModel? = null
    /**
     * Assigned only when the activity is non-null in onCreate; otherwise this and petTagsViewModel
     * stay uninitialized and any read throws.
     */
    lateinit var mediaViewModel: MediaViewModel
    lateinit var petTagsViewModel: PetTagsViewModel

    var currentAlbum: Album? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.also {
            viewModel = ViewModelProviders.of(it).get(NewPostViewModel::class.java)
            mediaViewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
            petTagsViewModel = ViewModelProviders.of(it).get(PetTagsViewModel::class.java)
        }
        // The grid click lambda does not pass isGalleryTabSelected, so a tapped item is only shown
        // while the pager is on its first page.
        viewAdapter = GalleryListAdapter {
            selectMedia(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_gallery)
        val image = requireView().findViewById<PhotoView>(R.id.image_gallery_selected)
        val progressContainer = view.findViewById<ConstraintLayout>(R.id.progress_container)
        progressContainer.alpha = 1f

        // Next/Crop Button Listener
        toolbar.findViewById<ImageButton>(R.id.btn_new_post_toolbar_right).also {
            it.setOnClickListener(OnViewCreatedClickListener(this,image))
        }

        // Back button Listener
        toolbar.findViewById<ImageButton>(R.id.btn_new_post_toolbar_left).setOnClickListener {
            (parentFragment as? NewPostFragment)?.doBack()
        }

        // Four columns per row; the two divider decorations below draw lines between both columns
        // and rows.
        viewManager = GridLayoutManager(context, 4)
        // decorations
        val itemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.HORIZONTAL
        )
        val itemDecorationVertical = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        // Both decorations share the project divider drawable; if the context or drawable is
        // missing they keep their default divider.
        context?.let {
            ContextCompat.getDrawable(it, R.drawable.divider)
        }?.let {
            itemDecoration.setDrawable(it)
            itemDecorationVertical.setDrawable(it)
        }
        requireView().findViewById<RecyclerView>(R.id.list_gallery)
            .addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.list_gallery)
            .addItemDecoration(itemDecorationVertical)

        requireView().findViewById<RecyclerView>(R.id.list_gallery).apply {
            // The grid's own size does not depend on its items, so item changes skip a full
            // re-measure of the list.
            setHasFixedSize(true)

            adapter = viewAdapter
            layoutManager = viewManager
        }

        requireView().findViewById<RelativeLayout>(R.id.btn_crop).setOnClickListener {
            // Flips the square-crop flag; setupCropMode then switches the video between zoom (fill
            // and crop) and fit (letterbox).
            viewModel?.isSquareCropped = if (viewModel != null) {
                !viewModel!!.isSquareCropped
            } else {
                true
            }
            setupCropMode()
        }

        // Applies the stored crop mode once at start, before any video is shown.
        setupCropMode()
        observe()

        // Check permissions
        if (permissionsGranted() || viewModel?.selectedTab != 0) {
            handlePermissionsGranted()
        } else {
            checkPermissions()
        }
    }

    /**
     * RESIZE_MODE_ZOOM fills the player view and crops the overflow, which matches a square crop;
     * RESIZE_MODE_FIT shows the whole frame inside the view.
     */
    private fun setupCropMode() {
        if (viewModel?.isSquareCropped == true) {
            requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.resizeMode =
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.resizeMode =
                AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * Returns early when the fragment has no context or navigation has already left the new post
     * destination. A non-null bitmap resets the media and pet tag view models, stores the bitmap
     * and starts a preview build with ThumbnailCreatedHandler. A non-null error is shown or logged
     * and the crop progress overlay is hidden. If both are non-null, both branches run in that
     * order.
     */
    internal fun handleCropResult(bitmap: Bitmap?, error: Error?, showError: Boolean) {
        val ctx = context ?: return

        if (NavigatorUtils.currentController?.currentDestination?.id != R.id.new_post_dest) {
            Timber.d("++++-> not in new post anymore")
            return
        }

        bitmap?.also {
            Timber.d("++++-> bitmap cropped")

            // The view models are cleared first and the new bitmap is assigned afterwards.
            mediaViewModel.clear()
            petTagsViewModel.clear()
            mediaViewModel.bitmap = it

            ImageUtils.createBitmapPreview(ctx, it, ThumbnailCreatedHandler(ctx, this, it, error, showError))
        }
        error?.also {
            // showError picks a dialog for the user over a log entry; the dialog is skipped when
            // the error has no message.
            if (showError) {
                it.message?.also {
                    DialogUtils.showErrorDialog(context, fragmentManager, it)
                }
            } else {
                Timber.e(error, "Error cropping bitmap. ${error.message}")
            }

            requireView().findViewById<RelativeLayout>(R.id.image_crop_progress_container)?.also{
                gone(it)
            }
        }

    }

    /**
     * Only WRITE_EXTERNAL_STORAGE decides access; a detached fragment counts as not granted.
     */
    private fun permissionsGranted(): Boolean {
        val activity = this.activity ?: return false
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun getContentName(): String {
        return "gallery"
    }

    /**
     * Returns false to the ZoopixFragment hook that decides whether a content view is tracked on
     * resume.
     */
    override fun getShouldTrackContentViewOnResume(): Boolean {
        return false
    }

    override fun stopVideoCrop() {
        ffmpeg?.killRunningProcesses()
    }

    /**
     * Called when the pager leaves the gallery page, so video playback does not keep running off
     * screen.
     */
    fun onUnselected() {
        releasePlayer()
    }
    /**
     * Shows the previously selected media, or else the first item of the current paged list, with
     * isGalleryTabSelected true so it shows whatever page the pager reports. The elvis branch runs
     * only when selectedMedia is null, because also returns its non-null receiver. An empty or
     * missing list leaves the preview as it is.
     */
    override fun onSelected() {
        Timber.d("gallery onSelected")
        viewModel?.let {
            it.selectedMedia?.also {
                selectMedia(it, true)
            } ?: it.mediaLiveData?.value?.also { medias ->
                if (medias.isNotEmpty())
                    selectMedia(medias.first(), true)
            }
        }

        if (this.openedSettings && this.permissionsGranted()) {
            this.handlePermissionsGranted()
        }
        this.openedSettings = false
    }

    /**
     * Asks for storage access through Dexter; the outcome goes to the granted or denied handler. A
     * null report only tracks an analytics event and logs, leaving the UI unchanged.
     */
    override fun checkPermissions() {
        Timber.d("gallery checkPermissions")
        Dexter.withActivity(this.activity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        if (report.areAllPermissionsGranted()) {
                            this@GalleryFragment.handlePermissionsGranted()
                        } else {
                            this@GalleryFragment.handlePermissionsDenied()
                        }
                    } else {
                        AnalyticsUtils.trackCustomLoadGalleryEvent("Error checking permissions. report is null")
                        Timber.e(Exception("CheckPermissionsError"), "Error checking permissions. report is null. info: ${SystemUtils.getDeviceInfoString()}")
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues the request straight away instead of showing an explanation first.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Hides the denied notice, re-enables the app bar behaviour, shows the gallery and loads
     * albums. A missing gallery view is only tracked, and albums still load.
     */
    private fun handlePermissionsGranted() {
        Timber.d("gallery handlePermissionsGranted")
        requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.also {
            invisible(it)
        }

        val layoutParams = (requireView().findViewById<AppBarLayout>(R.id.appbar)
            ?.layoutParams) as? CoordinatorLayout.LayoutParams

        (layoutParams?.behavior as? DisableableAppBarLayoutBehavior
            )?.setEnabled(true)

        requireView().findViewById<ConstraintLayout>(R.id.gallery_view)?.also {
            visible(it)
        } ?: run {
            AnalyticsUtils.trackCustomLoadGalleryEvent("handlePermissionsGranted gallery_view is null")
        }

        loadAlbums()
    }

    /**
     * Does nothing if the denied notice is not in the layout. Otherwise it shows the notice,
     * disables the app bar behaviour, hides the toolbar title, wires the turn-on button and hides
     * the gallery.
     */
    private fun handlePermissionsDenied() {
        this@GalleryFragment.requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.also {
            visible(it)
        } ?: return

        val layoutParams = ((this@GalleryFragment.requireView().findViewById<AppBarLayout>(R.id.appbar)
            ?.layoutParams) as? CoordinatorLayout.LayoutParams)

        (layoutParams?.behavior as? DisableableAppBarLayoutBehavior
                )?.setEnabled(false)

        this@GalleryFragment.requireView().findViewById<Toolbar>(R.id.toolbar_gallery)
            ?.findViewById<TextView>(R.id.txt_new_post_toolbar_title)
            ?.also {
                invisible(it)
            }
        this@GalleryFragment.requireView().findViewById<TextView>(R.id.btn_turn_on_permissions)?.setOnClickListener(PermissionDeniedClickListener(this))
        this@GalleryFragment.requireView().findViewById<ConstraintLayout>(R.id.gallery_view)?.also {
            invisible(it)
        }
    }

    /**
     * With a stored selection, the media is re-shown (only on pager page 0, since the flag is
     * false) and the toolbar title is set to the selected album's folder name. The let block
     * evaluates to the album or null, so when no album value is present the elvis branch also runs
     * and folders are fetched if access is granted.
     */
    internal fun loadAlbums() {
        Timber.d("gallery loadAlbums")
        // If a media was already selected, show it again with its album name
        this.viewModel?.selectedMedia?.let {
            this.selectMedia(it, false)
            this.viewModel?.albumSelected?.value?.also { album ->
                this.requireView().findViewById<Toolbar>(R.id.toolbar_gallery)
                    ?.findViewById<TextView>(R.id.txt_new_post_toolbar_title)
                    ?.also { name ->
                        name.text = album.folderName
                    }
            }
        } ?: if (this.permissionsGranted()) {
            // If no album selected, load all albums
            this.viewModel?.getAllMediaFolders()
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("loadAlbums called but permissions are not granted")
        }
    }

    /**
     * Flashes the mute button and makes the media area toggle the stored gallery mute setting. It
     * then applies the current setting to the player.
     */
    private fun setupMute() {
        Timber.d("gallery setupMute")

        this.showMute()

        this.requireView().findViewById<FrameLayout>(R.id.layout_clickable_media)?.also {
            it.setOnClickListener {
                // A synthetic ACTION_UP at (0,0), with its event time 100 ms after its down time,
                // is sent to the grid lines view before the mute state changes.
                val event = MotionEvent.obtain(
                    android.os.SystemClock.uptimeMillis(), android.os.SystemClock
                        .uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0
                )
                this.requireView().findViewById<GridLinesView>(R.id.gridlines_gallery)
                    ?.dispatchTouchEvent(event)
                this.context?.also {
                    UserUtils.toggleGalleryMuted(it)
                    this.setMuted()
                    this.showMute()
                }
            }
        }

        this.setMuted()
    }

    /**
     * The stored preference decides both the player volume (0 or 1) and the button icon; with no
     * player only the icon changes.
     */
    private fun setMuted() {
        Timber.d("gallery setMuted")
        this.context?.also {
            if (UserUtils.isGalleryMuted(it)) {
                this.player?.volume = 0f
                Glide.with(it).load(R.drawable.ic_sound_mute)
                    .into(this.requireView().findViewById<ImageButton>(R.id.btn_mute))
            } else {
                this.player?.volume = 1f
                Glide.with(it).load(R.drawable.ic_sound)
                    .into(this.requireView().findViewById<ImageButton>(R.id.btn_mute))
            }
        }
    }

    /**
     * Makes the mute button fully opaque, then fades it to 0 after mute_visible_duration over the
     * system short animation time. Without a context, both the delay and the duration fall back to
     * 0.
     */
    private fun showMute() {
        Timber.d("gallery showMute")
        this.requireView().findViewById<ImageButton>(R.id.btn_mute)?.also {
            it.alpha = 1f
            visible(it)
            val muteVisibleDuration = context?.resources?.getInteger(R.integer.mute_visible_duration)
            val shortAnimTime = context?.resources?.getInteger(android.R.integer.config_shortAnimTime)
            this.requireView().findViewById<ImageButton>(R.id.btn_mute).animate()
                .alpha(0f)
                .setStartDelay(
                    muteVisibleDuration?.toLong() ?: 0
                )
                .setDuration(
                    shortAnimTime?.toLong() ?: 0).setListener(null)
        }
    }

    /**
     * Stops playback, releases and drops the player, detaches it from the PlayerView and hides
     * that view. Every player call is null-safe, so calling this again with no player only touches
     * the view.
     */
    private fun releasePlayer() {
        Timber.d("gallery releasePlayer")
        this.player?.playWhenReady = false
        this.player?.release()
        this.player = null
        this.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.player = null
        this.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.also{
            invisible(it)
        }
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop with the view and are registered anew
     * each time it is recreated. A null albums LiveData is only tracked. A true fromPetshow value
     * triggers the permission request.
     */
    private fun observe() {
        Timber.d("gallery observe")
        this.viewModel?.albums?.also {
            it.observe(this.viewLifecycleOwner, AlbumsObserver(this))
        } ?: run{
            AnalyticsUtils.trackCustomLoadGalleryEvent("viewmodel or albums is null")
        }
        this.viewModel?.albumSelected?.also {
            it.observe(this.viewLifecycleOwner, SelectedAlbumObserver(this))
        }

        viewModel?.let{
            it.fromPetshow?.observe(this.viewLifecycleOwner, Observer {
                if (it == true) {
                    this.checkPermissions()
                }
            })
        }
    }

    /**
     * Each new paged list is handed to the adapter and the preview is chosen from it. The stored
     * selection is kept if the list contains it; otherwise the first item is shown and selectedPos
     * is set to 0. An empty or null list is only tracked.
     */
    internal fun observeMedias() {
        Timber.d("gallery observeMedias")
        this.viewModel?.mediaLiveData?.also {
            it.observe(this.viewLifecycleOwner, Observer<PagedList<GalleryMedia>> { media ->
                Timber.d("gallery mediaLiveData onChanged")
                media?.also { mediaList ->
                    this.viewAdapter.submitList(mediaList)
                    if (mediaList.size > 0) {
                        AnalyticsUtils.trackCustomLoadGalleryEvent("Gallery loaded correctly")
                        this.viewModel?.let { vm ->
                            vm.selectedMedia?.also { vmMedia ->
                                if (mediaList.contains(vmMedia)) {
                                    this.selectMedia(vmMedia, false)
                                } else {
                                    this.selectMedia(mediaList.first(), false)
                                    this.viewAdapter.selectedPos = 0
                                }
                            } ?: run {
                                this.selectMedia(mediaList.first(), false)
                                this.viewAdapter.selectedPos = 0
                            }
                        } ?: run {
                            this.selectMedia(mediaList.first(), false)
                            this.viewAdapter.selectedPos = 0
                        }
                    } else {
                        AnalyticsUtils.trackCustomLoadGalleryEvent("List of media is empty")
                    }
                } ?: run{
                    AnalyticsUtils.trackCustomLoadGalleryEvent("List of media is null")
                }
            })
        }
    }

    /**
     * Disables the tapped spinner row and looks up the album at the same index. An OTHER entry
     * opens the system media picker instead of selecting an album. If the albums value is null,
     * nothing happens.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        view?.isEnabled = false
        this.viewModel?.albums?.value?.also {
            if(it[position].mediaType == MediaType.OTHER){
                this.activity?.also { activity ->
                    AnalyticsUtils.trackCustomLoadGalleryEvent("Other option selected from folder list")
                    SelectPictureUtil.selectMediaFromGallery(activity)
                }
            }else{
                this.viewModel?.selectAlbum(it[position])
            }
        }
    }

    /**
     * selectMedia
     * @param isGalleryTabSelected true to show the media even when the view pager is not on the gallery page
     */
    private fun selectMedia(media: GalleryMedia, isGalleryTabSelected: Boolean = false) {
        // The player is released before the visibility check, so an early return still stops any
        // playing video.
        Timber.d("gallery selectMedia")
        this.releasePlayer()
        val viewPager = (parentFragment?.view?.findViewById<MyViewPager>(R.id.viewpager_new_post))
        // Continues when the pager is found on item 0 or the caller forces it. For example, with
        // the pager on item 1 and the flag false, it returns, and neither the adapter nor the view
        // model records the media.
        if(  !( ( parentFragment != null && viewPager != null && viewPager.currentItem == 0 ) || isGalleryTabSelected) ){
            return
        }
        context?.also {
            when (media.mediaType) {
                // Glide draws the video's uri into the photo view while the mute and crop controls
                // appear and the grid lines are removed. A fresh player is needed because
                // releasePlayer above set the field to null.
                MediaType.VIDEO -> {
                    this.requireView().findViewById<PhotoView>(R.id.image_gallery_selected)
                        ?.also { selectedImage ->
                            Glide.with(it).load(media.uri).into(selectedImage)
                            this.requireView().findViewById<ImageButton>(R.id.btn_mute)?.also{
                                visible(it)
                            }
                            this.requireView().findViewById<RelativeLayout>(R.id.btn_crop)?.also{
                                visible(it)
                            }
                            this.requireView().findViewById<GridLinesView>(R.id.gridlines_gallery)?.also{
                                gone(it)
                            }

                            this.initializePlayer()

                            val dataSourceFactory =
                                DefaultDataSourceFactory(
                                    it,
                                    Util.getUserAgent(it, "com.dradavia.zoopix.android")
                                )
                            // This is the MediaSource representing the media to be played.
                            val videoSource = ExtractorMediaSource
                                .Factory(dataSourceFactory)
                                .createMediaSource(Uri.parse(media.uri))
                            // Wrapping the extractor source makes the clip restart endlessly
                            // instead of ending.
                            val loopingSource = LoopingMediaSource(videoSource)

                            // Autoplays only while the navigation controller is on the new post
                            // destination; elsewhere the player is prepared but paused.
                            this.player?.playWhenReady =
                                NavigatorUtils.currentController?.currentDestination?.id == R.id.new_post_dest
                            // The listener is added to the player created just above, so each
                            // selection gets exactly one listener.
                            this.player?.addListener(SelectMediaPlayerListener(it, this, media))

                            // Prepare the player with the source.
                            this.player?.prepare(loopingSource)
                            this.setupMute()
                        }
                }
                // Hides every video control and the clickable media overlay, shows the grid lines
                // and the photo view, then loads the image with Glide.
                MediaType.IMAGE -> {
                    this.requireView().findViewById<PhotoView>(R.id.image_gallery_selected)
                        ?.also { _ ->
                            this.player?.playWhenReady = false
                            this.requireView().findViewById<ImageButton>(R.id.btn_mute)?.also{
                                gone(it)
                            }
                            this.requireView().findViewById<RelativeLayout>(R.id.btn_crop)?.also{
                                gone(it)
                            }
                            this.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.also{
                                gone(it)
                            }
                            this.requireView().findViewById<FrameLayout>(R.id.layout_clickable_media)?.also{
                                gone(it)
                            }
                            this.requireView().findViewById<GridLinesView>(R.id.gridlines_gallery)?.also{
                                visible(it)
                            }

                            this.requireView().findViewById<PhotoView>(R.id.image_gallery_selected)
                                ?.also { selectedImage ->
                                    visible(
                                        this.requireView().findViewById(R.id.image_gallery_selected)
                                    )
                                    Glide.with(it).load(media.uri).into(selectedImage)
                                }
                        }
                }
                else -> {
                }
            }

            // Runs only with a context. It stores the selection in the adapter and the shared view
            // model, then expands the app bar so the preview is in view.
            this.viewAdapter.selectedMedia = media
            this.viewModel?.selectedMedia = media
            this.requireView().findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true)
        }
    }

    /**
     * Creates the player only when none exists and attaches it to the PlayerView at once.
     */
    private fun initializePlayer() {
        Timber.d("gallery initializePlayer")
        if (this.player == null) {
            val trackSelector = DefaultTrackSelector()
            this.player =
                    ExoPlayerFactory.newSimpleInstance(this.context, trackSelector)

            this.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.player =
                    this.player
        }
    }

    /**
     * Only RESULT_OK with request code 2 and a data uri is handled. The picked content is copied
     * into the cache directory and shown through selectMedia. Any other result, whatever its
     * request code, falls to the else branch below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (data != null) {

                    data.data?.also { uri ->
                        context?.also {next ->
                            val time = Calendar.getInstance().time.time
                            val mimeType = FileUtils.getMimeType(uri, next)
                            // Any mime type containing image, such as image/png, takes this path;
                            // the bytes are copied unchanged into a file named .jpeg.
                            if (mimeType != null && mimeType.contains("image")) {
                                val inputStream = context!!.contentResolver.openInputStream(uri)
                                if (inputStream != null) {
                                    try {
                                        val file = File(context!!.cacheDir, "image-$time.jpeg")
                                        inputStream.use { input ->
                                            file.outputStream().use { out ->
                                                val buffer =
                                                    ByteArray(4 * 1024) // buffer size
                                                // read returns -1 at end of stream; each pass writes
                                                // only the byteCount bytes actually read, at most
                                                // 4096.
                                                while (true) {
                                                    val byteCount = input.read(buffer)
                                                    if (byteCount < 0) break
                                                    out.write(buffer, 0, byteCount)
                                                }
                                                out.flush()

                                                // Empties the grid so that no gallery item sits next
                                                // to the picked file, which is then shown as an
                                                // IMAGE with a generic image mime type.
                                                viewAdapter.submitList(null)
                                                selectMedia(GalleryMedia(file.absolutePath).also{
                                                    it.mediaType = MediaType.IMAGE
                                                    it.mimeType = "image/*"
                                                }, false)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(
                                            e,
                                            "Error getting video from inputStream: " + e.localizedMessage
                                        )
                                    } finally {
                                        inputStream.close()
                                    }
                                } else {
                                    Timber.e(Exception("SelectImageError"), "Selected image path is null")
                                }
                            }else if(mimeType != null && mimeType.contains("video")){
                                // Check file extension
                                val fileExtension = FileUtils.getFileExtension(next, uri)
                                // The check is an exact string match, so ".mp4" passes while
                                // ".MP4" or ".mov" shows the unsupported-type toast with that
                                // extension.
                                if(fileExtension != ".mp4"){
                                    Toast.makeText(next, getString(R.string.error_file_type_not_supported, fileExtension), Toast.LENGTH_LONG).show()
                                }else{
                                    val inputStream = context!!.contentResolver.openInputStream(uri)
                                    if (inputStream != null) {
                                        try {
                                            val file = File(context!!.cacheDir, "video-$time.mp4")
                                            inputStream.use { input ->
                                                file.outputStream().use { out ->
                                                    val buffer =
                                                        ByteArray(4 * 1024) // buffer size
                                                    while (true) {
                                                        val byteCount = input.read(buffer)
                                                        if (byteCount < 0) break
                                                        out.write(buffer, 0, byteCount)
                                                    }
                                                    out.flush()

                                                    // Same flow as the image branch, but the copy is
                                                    // marked VIDEO, so selectMedia builds a looping
                                                    // player for it.
                                                    viewAdapter.submitList(null)
                                                    selectMedia(GalleryMedia(file.absolutePath).also {
                                                        it.mediaType = MediaType.VIDEO
                                                        it.mimeType = "video/*"
                                                    }, false)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            Timber.e(
                                                e,
                                                "Error getting video from inputStream: " + e.localizedMessage
                                            )
                                        } finally {
                                            inputStream.close()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Camera roll option was cancelled. Select first album
            this.viewModel?.albums?.value?.also { albums ->
                this.viewModel?.selectAlbum(albums.first())
                // Also resets the spinner to its first entry, so the displayed album matches the
                // one selected.
                this.requireView().findViewById<Spinner>(R.id.spinner_album_selector)?.setSelection(0)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = GalleryFragment()
    }

    /**
     * Pausing frees the player; the next selectMedia builds a new one.
     */
    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * These helpers delegate to the project's view extensions of the same names.
     */
    private fun gone(view: View) = view.gone()

    private fun visible(view: View) = view.visible()

    private fun invisible(view: View) = view.invisible()
}
