/*
 * Takes the URI of a cropped video and stores it in the fragment's media view model, both as the
 * video URI and as the file path. It then hides the video crop progress overlay and opens the
 * video edit screen.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.net.Uri
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class CroppedVideoUriHandler(
    private val ffmpeg: FFmpeg,
    private val hostActivity: AppCompatActivity,
    private val selectedUri: Uri,
    private val fragmentContext: Context,
    private val outer: OnViewCreatedClickListener
) :
    (Uri) -> Unit {
    override fun invoke(croppedVideoUri: Uri) {
        outer.fragment.mediaViewModel.videoFileUri = croppedVideoUri
        outer.fragment.mediaViewModel.croppedVideoFilePath = croppedVideoUri.path
        // If the fragment's view is already gone, hiding the overlay is skipped, but the URI and
        // path are still saved.
        outer.fragment.view?.findViewById<RelativeLayout>(R.id.video_crop_progress_container)
            ?.gone()
        (outer.fragment.activity as? AppCompatActivity?)?.let { NavigatorUtils.navigateToVideoEdit(it) }
    }
}
