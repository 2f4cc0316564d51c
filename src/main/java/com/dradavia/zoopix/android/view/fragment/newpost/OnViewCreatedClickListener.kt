/*
 * Responds to the gallery's confirm click by preparing the selected media for the next step of a
 * new post. Images are cropped to the PhotoView's current view through ImageUtils, and
 * CropResultHandler receives the result. Videos first reset the media and pet-tag view models and
 * record the original URI. A video shown in zoom mode is then cropped with FFmpeg, with separate
 * success and failure handlers. Any other video is passed on unchanged to the video-edit screen.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.chrisbanes.photoview.PhotoView
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.MediaType
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.VideoUtils
import com.dradavia.zoopix.android.view.MyViewPager

/**
 * Handles the click that processes the media selected on the Gallery Fragment
 */
internal class OnViewCreatedClickListener(val fragment: GalleryFragment, private val photoView: PhotoView) : View.OnClickListener {
    override fun onClick(v: View) {
        // A detached fragment has no context, and a click with no selected media is ignored.
        val ctx = fragment.context ?: return
        val selectedMedia = fragment.viewAdapter.selectedMedia ?: return

        // A null media type returns early, and any type other than IMAGE or VIDEO does nothing.
        when (selectedMedia.mediaType ?: return) {
            MediaType.IMAGE -> {
                val uri = selectedMedia.uri ?: return
                val cropProgressContainer = fragment.requireView().findViewById<RelativeLayout>(R.id.image_crop_progress_container)
                // The crop progress overlay is shown before the crop starts; this code never hides
                // it again.
                cropProgressContainer?.run { visible() }
                ImageUtils.getCroppedBitmap(ctx, uri, photoView, CropResultHandler(ctx, this))
            }
            MediaType.VIDEO -> {
                // Both view models are cleared before any of the new video's data is stored.
                fragment.mediaViewModel.clear()
                fragment.petTagsViewModel.clear()

                val videoUri = Uri.parse(selectedMedia.uri ?: return)
                fragment.mediaViewModel.originalVideoFileUri = videoUri

                // If the context is not an AppCompatActivity, the method stops here, after the
                // view models were already cleared and the original URI was set.
                val activity = fragment.context as? AppCompatActivity? ?: return
                val playerView = fragment.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)
                // A zoomed video is cropped with FFmpeg first
                if (playerView != null && playerView.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                    val cropProgressContainer = fragment.requireView().findViewById<RelativeLayout>(R.id.video_crop_progress_container)
                    cropProgressContainer?.visible()
                    // While FFmpeg runs, swiping between new-post pages is turned off and the tab
                    // bar is made invisible.
                    fragment.activity?.findViewById<MyViewPager>(R.id.viewpager_new_post)?.setPagingEnabled(false)
                    fragment.activity?.findViewById<TabLayout>(R.id.tab_layout)?.invisible()

                    // The FFmpeg instance is stored on the fragment, so this run block and the
                    // handlers below all work on the same object.
                    fragment.ffmpeg = FFmpeg.getInstance(activity)

                    fragment.ffmpeg?.run {
                        // return@run exits only this block, so the overlay, the disabled paging
                        // and the hidden tabs all stay as set above.
                        if (videoUri.path == null) return@run

                        VideoUtils.cropVideo(this, activity, videoUri,
                                fragment.requireView().findViewById<TextView>(R.id.txt_processing),
                                fragment.requireView().findViewById<ProgressBar>(R.id.crop_progress),
                                CroppedVideoUriHandler(this, activity, videoUri, ctx, this@OnViewCreatedClickListener),
                                VideoCropFailureHandler(this, activity, videoUri, ctx, this@OnViewCreatedClickListener))
                    }
                } else {
                    // Without zoom the original URI is used as the video file, with no cropping.
                    fragment.mediaViewModel.videoFileUri = videoUri
                    NavigatorUtils.navigateToVideoEdit(fragment.activity as? AppCompatActivity? ?: return)
                }
            }
            else -> Unit
        }
    }
}
