/*
 * Crops a video to a square with FFmpeg and reports progress to optional views. cropVideo first
 * loads the FFmpeg binary. Only in that load handler's onFinish does it read the duration and
 * frame size, set up the progress bar and start an ffmpeg command that writes into the external
 * cache directory. onProgress turns the "time=" field of ffmpeg's status lines into milliseconds
 * for the bar and the percentage text. The command handler's onFinish then passes the output Uri
 * to onFinish, or calls onError if a failure was reported.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import timber.log.Timber

object VideoUtils {
    /**
     * The Uri is read twice, once through the content resolver and once as a plain file path, so
     * it needs a path that both can open.
     */
    fun cropVideo(
        ffmpeg: FFmpeg,
        context: Context,
        videoFileUri: Uri?,
        txtPercentageIndicator: TextView?,
        progressIndicator: ProgressBar?,
        onFinish: (Uri) -> Unit,
        onError: () -> Unit
    ) {
        // The crop steps sit inside the load handler's onFinish, so they start only after binary
        // loading has finished.
        ffmpeg.loadBinary(object : FFmpegLoadBinaryResponseHandler {
            override fun onFinish() {
                if (Timber.treeCount() > 0)
                    Timber.v("====== binary Load onFinish")

                // A Uri without a path skips the crop and goes straight to onError through the
                // elvis.
                videoFileUri?.path?.let { videoPath ->
                    try {
                        // The duration in milliseconds becomes the bar's max, so ffmpeg's elapsed
                        // time in milliseconds can be set as progress directly.
                        val duration: Int =
                            MediaMetadataRetriever().run {
                                setDataSource(context, videoFileUri)
                                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    .toInt()
                                    .also { release() }
                            }

                        // The text starts at 0 percent before any status line arrives.
                        txtPercentageIndicator?.text =
                            context.getString(R.string.preparing_video, 0)
                        progressIndicator?.max = duration
                        progressIndicator?.progress = 0
                        progressIndicator?.visible()

                        val retriever = MediaMetadataRetriever()
                        // This second retriever opens the raw file path rather than the Uri.
                        retriever.setDataSource(videoPath)

                        val videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                        val videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                        // The shorter side becomes the square edge: 1920x1080 gives
                        // crop=1080:1080. With no offsets given, ffmpeg centres the crop.
                        val videoSquareSize = Math.min(videoWidth, videoHeight)

                        val extension = FileUtils.getFileExtension(context, videoFileUri)

                        // The path is the cache dir, then "/cropped_video", then the extension
                        // exactly as FileUtils returns it.
                        val outputPath =
                            "${context.externalCacheDir?.path}$CROPPED_VIDEO_NAME$extension"
                        // The command is built and run only when an extension was found.
                        extension?.let {
                            // Video is re-encoded as baseline H.264 in yuv420p with the fastest
                            // preset, and audio is copied unchanged. "-y" overwrites any earlier
                            // output at the same path.
                            val command = arrayOf(
                                "-i",
                                videoPath,
                                "-filter:v",
                                "crop=$videoSquareSize:$videoSquareSize",
                                "-c:v",
                                "libx264",
                                "-vprofile",
                                "baseline",
                                "-preset",
                                "ultrafast",
                                "-y",
                                "-c:a",
                                "copy",
                                "-pix_fmt",
                                "yuv420p",
                                outputPath
                            )

                            try {
                                // Set in onFailure and read in onFinish, which relies on a failure
                                // being reported before the finish callback.
                                var failed = false
                                ffmpeg.execute(command, object : ExecuteBinaryResponseHandler() {
                                    override fun onFinish() {
                                        super.onFinish()
                                        progressIndicator?.gone()
                                        if (!failed) {
                                            // Parsing a bare path gives a Uri with no scheme, and
                                            // that Uri is what the caller receives.
                                            val videoUri = Uri.parse(outputPath)
                                            onFinish.invoke(videoUri)
                                        } else {
                                            onError.invoke()
                                        }
                                    }

                                    override fun onSuccess(message: String?) {
                                        super.onSuccess(message)
                                        if (Timber.treeCount() > 0)
                                            Timber.v("====== on Success: $message")
                                    }

                                    override fun onFailure(message: String?) {
                                        super.onFailure(message)
                                        val e = Exception("CropVideoError")
                                        if (Timber.treeCount() > 0)
                                            Timber.e(e,"====== ffmpeg execute on Failure: $message")
                                        failed = true
                                    }

                                    override fun onProgress(message: String?) {
                                        super.onProgress(message)
                                        message?.let { statusMsg ->
                                            val timeMarkerStart =
                                                statusMsg.indexOf("time=")
                                            val timeMarkerEnd =
                                                statusMsg.indexOf(" bitrate")

                                            if (timeMarkerStart != -1 && timeMarkerEnd != -1) {
                                                val nowTime =
                                                    statusMsg.substring(
                                                        timeMarkerStart + 5,
                                                        timeMarkerEnd
                                                    )

                                                if (nowTime !== "") {
                                                    try {
                                                        // Parsing "1970-01-01 00:00:05.00" in UTC yields
                                                        // 5000 epoch milliseconds, which is the elapsed
                                                        // encode time.
                                                        val formatter =
                                                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                                        formatter.timeZone =
                                                            TimeZone.getTimeZone("UTC")
                                                        progressIndicator?.progress =
                                                            formatter.parse("1970-01-01 $nowTime").time.toInt()

                                                        // Integer math on the value the bar kept after
                                                        // clamping to max: 5000 * 100 / 10000 gives 50, and
                                                        // the result never exceeds 100.
                                                        val percentage =
                                                            progressIndicator?.progress?.times(100)
                                                                ?.div(progressIndicator.max)
                                                        if (percentage != null) {
                                                            txtPercentageIndicator?.text =
                                                                context.getString(
                                                                    R.string.preparing_video,
                                                                    percentage
                                                                )
                                                        }
                                                    } catch (e: ParseException) {
                                                        // An unparseable time leaves the bar and text as
                                                        // they were.
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }
                                        }

                                        if (Timber.treeCount() > 0)
                                            Timber.v("====== on Progress: $message")
                                    }
                                })

                            } catch (e: FFmpegCommandAlreadyRunningException) {
                                // Only one ffmpeg command may run at a time. A second call reports
                                // an error rather than queueing.
                                if (Timber.treeCount() > 0)
                                    Timber.e(e,"====== ffmpeg already running")
                                onError.invoke()
                            } catch (e: Exception) {
                                if (Timber.treeCount() > 0)
                                    Timber.e(e,"====== ${e.message}")
                                onError.invoke()
                            }
                        }
                    } catch (e: Exception) {
                        onError.invoke()
                    }
                } ?: onError.invoke()
            }

            // The binary could not be loaded, so no crop is attempted.
            override fun onFailure() {
                val e = Exception("CropVideoError")
                if (Timber.treeCount() > 0)
                    Timber.e(e,"====== Load ffmpeg Binary Failure")
                onError.invoke()
            }

            // Logging only; the crop itself starts in onFinish.
            override fun onStart() {
                if (Timber.treeCount() > 0)
                    Timber.v("====== Load Binary Start")
            }

            override fun onSuccess() {
                if (Timber.treeCount() > 0)
                    Timber.v("====== Load Binary Success")
            }
        })
    }
}
