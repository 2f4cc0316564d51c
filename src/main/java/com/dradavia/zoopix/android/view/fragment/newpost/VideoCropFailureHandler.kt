/*
 * Runs when cropping a video fails. It hides the video crop progress overlay and, if the fragment
 * is still attached to an activity, shows an error dialog with the crop failure message.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.net.Uri
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.util.DialogUtils

internal class VideoCropFailureHandler(
    private val ffmpeg: FFmpeg,
    private val hostActivity: AppCompatActivity,
    private val selectedUri: Uri,
    private val fragmentContext: Context,
    private val outer: OnViewCreatedClickListener
) : () -> Unit {
    override fun invoke() {
        outer.fragment.view?.findViewById<RelativeLayout>(R.id.video_crop_progress_container)
            ?.gone()
        // Checking the activity first matters because getString below throws when the fragment is
        // detached.
        if (outer.fragment.activity != null) {
            DialogUtils.showErrorDialog(
                hostActivity,
                outer.fragment.fragmentManager,
                outer.fragment.getString(R.string.error_cropping_video)
            )
        }
    }
}
