/*
 * Stands in for CameraKit's CameraKitEventListener (com.wonderkiln.camerakit): what a CameraView
 * tells its listeners. The stand-in camera has no device, so it never calls them.
 */
package com.wonderkiln.camerakit

interface CameraKitEventListener {
    fun onEvent(event: CameraKitEvent)
    fun onError(error: CameraKitError)
    fun onImage(image: CameraKitImage)
    fun onVideo(video: CameraKitVideo)
}
