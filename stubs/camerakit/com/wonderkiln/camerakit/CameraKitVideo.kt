/*
 * Stands in for CameraKit's CameraKitVideo (com.wonderkiln.camerakit): a recorded video, the event
 * type of CameraView.captureVideo's callback.
 */
package com.wonderkiln.camerakit

import java.io.File

class CameraKitVideo(val videoFile: File)
