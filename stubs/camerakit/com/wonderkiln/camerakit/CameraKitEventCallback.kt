/*
 * Stands in for CameraKit's CameraKitEventCallback (com.wonderkiln.camerakit): the callback type of
 * CameraView.captureVideo; the stand-in camera never calls it.
 */
package com.wonderkiln.camerakit

interface CameraKitEventCallback<T> {
    fun callback(event: T)
}
