/*
 * Stands in for CameraKit's CameraKitEvent and CameraKitError (com.wonderkiln.camerakit): the
 * event types handed to a CameraKitEventListener.
 */
package com.wonderkiln.camerakit

open class CameraKitEvent(val type: String)

class CameraKitError(val message: String?) : CameraKitEvent("CameraKitError")
