/*
 * Holds the state of one media editing session. This state covers the full and thumbnail bitmaps,
 * a photo filter, contrast, saturation and brightness values, video URIs and a cropped file path,
 * a title and two flags. Screens read and write the fields directly. clear recycles any live
 * bitmaps and returns every field to its declared default, so those defaults and the ones in clear
 * must be kept in step.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zomato.photofilters.imageprocessors.Filter

class MediaViewModel(application: Application) : AndroidViewModel(application) {
    var filter: Filter? = null
    var bitmapThumbnail: MutableLiveData<Bitmap> = MutableLiveData()
    var bitmap: Bitmap? = null
    var filteredBitmapThumbnail: Bitmap? = null
    var contrastFinal: Float = 1.0f
    var saturationFinal: Float = 1.5f
    var brightnessFinal: Int = 0
    var originalVideoFileUri: Uri? = null
    var videoFileUri: Uri? = null
    var title: String? = null
    var croppedVideoFilePath: String? = null
    var share: Boolean = false
    var uncheckedPetShow: Boolean = false

    fun clear() {
        // A bitmap is recycled only if still live, then dropped so nothing draws it after its
        // pixel memory is freed.
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            bitmap = null
        }

        bitmapThumbnail.value?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            // postValue lets clear run off the main thread, so observers see the null later rather
            // than at once.
            bitmapThumbnail.postValue(null)
        }

        filteredBitmapThumbnail?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            filteredBitmapThumbnail = null
        }

        filter = null
        // These literals repeat the field initializers, so a changed default must be changed in
        // both places.
        contrastFinal = 1.0f
        saturationFinal = 1.5f
        brightnessFinal = 0
        originalVideoFileUri = null
        videoFileUri = null
        title = null
        croppedVideoFilePath = null
        share = false
        uncheckedPetShow = false
    }
}
