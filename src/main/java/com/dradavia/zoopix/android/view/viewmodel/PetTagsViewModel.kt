/*
 * Holds pet tags, a second list named originalPetTags and a bitmap for screens sharing this view
 * model, and resets all three in clear.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.PetTag

class PetTagsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var petTags = MutableLiveData<ArrayList<PetTag>>()
    var originalPetTags = MutableLiveData<ArrayList<PetTag>>()
    var image = MutableLiveData<Bitmap>()

    /**
     * The tag lists are set directly, so this must run on the main thread.
     */
    fun clear() {
        petTags.value = null
        originalPetTags.value = null

        if (image.value != null) {
            if (!image.value!!.isRecycled) {
                image.value!!.recycle()
                // The bitmap is recycled before the null is posted, so observers may briefly still
                // see a recycled bitmap.
                image.postValue(null)
            }
        }
    }

}
