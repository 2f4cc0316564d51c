/*
 * Stands in for CameraKit's CameraView (com.wonderkiln.camerakit): the camera is a device this
 * build has not got, so this is a plain dark view that takes the calls (capture, video, flash
 * mode, listeners, start and stop) and captures nothing.
 */
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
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
    }

    @Suppress("UNUSED_PARAMETER")
    fun captureVideo(videoFile: File?, maxDuration: Int, callback: CameraKitEventCallback<CameraKitVideo>?) {
    }

    fun stopVideo() {
    }
}
