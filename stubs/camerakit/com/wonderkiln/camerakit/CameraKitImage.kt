/*
 * Stands in for CameraKit's CameraKitImage (com.wonderkiln.camerakit): a captured picture as JPEG
 * bytes, decoded on request.
 */
package com.wonderkiln.camerakit

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class CameraKitImage(val jpeg: ByteArray) {
    val bitmap: Bitmap?
        get() = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
}
