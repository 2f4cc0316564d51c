/*
 * Stands in for CameraKit's CameraView (com.wonderkiln.camerakit): the camera is a device this
 * build has not got, so this is a plain dark view that takes the calls (capture, video, flash
 * mode, listeners, start and stop); a capture hands its listeners a photo of a plain grey frame of
 * the preview's size, a recording (ended by stopVideo) the file captureVideo named, made when the
 * recording starts and as the device's recorder left it.
 */
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream
import java.io.File

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Flash mode: 0 off, 1 on, 2 auto, 3 torch. */
    var flash: Int = 0

    init {
        setBackgroundColor(Color.BLACK)
    }

    private val listeners = ArrayList<CameraKitEventListener>()

    fun addCameraKitListener(listener: CameraKitEventListener) {
        listeners.add(listener)
    }

    /** Starts the preview; without a device there is nothing to start. */
    fun start() {
    }

    fun stop() {
    }

    fun captureImage() {
        val frame = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GRAY)
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        listeners.forEach { it.onImage(CameraKitImage(jpeg)) }
    }

    private var recording: Pair<File, CameraKitEventCallback<CameraKitVideo>?>? = null

    /** Records into [videoFile] (a new file in the cache dir without one) until stopVideo. */
    @Suppress("UNUSED_PARAMETER")
    fun captureVideo(videoFile: File?, maxDuration: Int, callback: CameraKitEventCallback<CameraKitVideo>?) {
        val file = videoFile ?: File(context.cacheDir, "video-${System.currentTimeMillis()}.mp4")
        file.createNewFile()
        recording = file to callback
    }

    fun stopVideo() {
        val (file, callback) = recording ?: return
        recording = null
        val video = CameraKitVideo(file)
        callback?.callback(video)
        listeners.forEach { it.onVideo(video) }
    }
}
