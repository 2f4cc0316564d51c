/*
 * Lets the user trim the selected video to at most VIDEO_LIMIT with a K4LVideoTrimmer, then passes
 * the trimmed file on to the publish step. onCreate reads the source path from the activity-scoped
 * MediaViewModel. onViewCreated points the trimmer's output into the external cache and wires its
 * callbacks to the toolbar save button. onResume loads the file into a freshly initialised
 * trimmer. A successful trim writes the result to MediaViewModel.videoFileUri, which the review
 * screen reads, before navigating on.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.FileUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import java.io.File
import life.knowledge4.videotrimmer.K4LVideoTrimmer
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener
import timber.log.Timber

/**
 * Passed to setMaxDuration, capping the length the trimmer lets the user keep.
 */
private const val VIDEO_LIMIT = 60
/**
 * The leading slash lets it be appended straight to the cache directory path, and the file
 * extension follows with no separator added here.
 */
const val TRIMMED_VIDEO_NAME = "/trimmed_video"

class VideoEditFragment : ZoopixFragment() {

    /**
     * Held as a file path rather than a URI string. onResume checks it with File(...).exists()
     * before parsing it and handing it to the trimmer.
     */
    private var videoUri: String? = null
    private lateinit var mediaViewModel: MediaViewModel

    override fun getContentName() = "video edit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            mediaViewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
            // An earlier crop result takes priority over the originally picked video. If neither
            // is set, videoUri stays null and onResume loads nothing.
            videoUri = mediaViewModel.croppedVideoFilePath ?: mediaViewModel.originalVideoFileUri?.path
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_video_trim))
        requireView().findViewById<Toolbar>(R.id.toolbar_video_trim).title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        context?.let {
            val uri = Uri.parse(videoUri)
            val fileExtension = FileUtils.getFileExtension(it, uri)
            // The output keeps the source's extension, and every trim targets the same cache file
            // name. Any dot before the extension must come from FileUtils.getFileExtension,
            // because nothing here adds one.
            requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).setDestinationPath(context?.externalCacheDir?.path + TRIMMED_VIDEO_NAME + fileExtension)
        }
        requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).setMaxDuration(VIDEO_LIMIT)
        requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).setOnTrimVideoListener(object : OnTrimVideoListener {
            // A null uri is ignored and the screen stays open. On success the chosen file is
            // stored in the view model and the trimmer is destroyed before navigating away.
            override fun getResult(uri: Uri?) {
                uri?.let {
                    mediaViewModel.videoFileUri = it
                    requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer)?.destroy()
                    NavigatorUtils.navigateToPublish(activity as AppCompatActivity)
                }
            }

            // Cancel and error both undo what onTrimStarted did. They re-enable the save button
            // and tint it back to the accent colour so the user can try again.
            override fun cancelAction() {
                context?.let { context ->
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        isEnabled = true
                    }
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
                    }
                }
            }

            override fun onError(message: String?) {
                message?.let {
                    Timber.e(Exception("TrimError"), it)
                }
                context?.let { context ->
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        isEnabled = true
                    }
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
                    }
                }
            }

            // Disables the save button and greys it out while a trim runs, so repeated taps cannot
            // start another trim.
            override fun onTrimStarted() {
                context?.let { context ->
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        isEnabled = false
                    }
                    requireView().findViewById<Toolbar>(R.id.toolbar_video_trim)?.findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right)?.apply {
                        setColorFilter(ContextCompat.getColor(context, R.color.darker_gray))
                    }
                }
            }
        })

        // The toolbar's right button is the only trigger for a trim. The trimmer then reports back
        // through the listener above.
        requireView().findViewById<Toolbar>(R.id.toolbar_video_trim).findViewById<ImageButton>(R.id.btn_video_trim_toolbar_right).setOnClickListener {
            requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).onSaveClicked()
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as? MainActivity)?.let {
            it.showBottomBar(false)
            it.setShowNavBottom(false)
        }

        // onPause destroys the trimmer, so it is re-initialised on every resume, and this must
        // happen before a video is set.
        requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).initExoPlayer()

        videoUri?.let {
            val uri = Uri.parse(it)
            uri?.let { url ->
                if(File(it).exists())
                    requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer).setVideoURI(url)
                else
                    DialogUtils.showErrorDialog(context, fragmentManager, getString(R.string.video_file_not_found))
            }
        }
    }

    override fun onPause() {
        // Pairs with the initExoPlayer call in onResume, releasing the trimmer whenever the screen
        // leaves the foreground.
        requireView().findViewById<K4LVideoTrimmer>(R.id.k4l_video_trimmer)?.destroy()
        super.onPause()
    }
}
