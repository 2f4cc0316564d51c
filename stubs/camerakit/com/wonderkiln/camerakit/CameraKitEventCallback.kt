/*
 * Stands in for CameraKit's CameraKitEventCallback (com.wonderkiln.camerakit): the callback type of
 * CameraView.captureVideo, called with the recording when it stops.
 */
package com.wonderkiln.camerakit

interface CameraKitEventCallback<T> {
    fun callback(event: T)
}
