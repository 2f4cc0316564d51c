/*
 * Stands in for CameraKit's CameraKitEventListener (com.wonderkiln.camerakit): what a CameraView
 * tells its listeners: the stand-in camera calls onImage and onVideo.
 */
package com.wonderkiln.camerakit

interface CameraKitEventListener {
    fun onEvent(event: CameraKitEvent)
    fun onError(error: CameraKitError)
    fun onImage(image: CameraKitImage)
    fun onVideo(video: CameraKitVideo)
}
