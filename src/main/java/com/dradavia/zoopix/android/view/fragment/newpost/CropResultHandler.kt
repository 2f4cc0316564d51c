package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

internal class CropResultHandler(
    private val fragmentContext: Context,
    private val outer: OnViewCreatedClickListener
) :
    (Bitmap?, Error?, Boolean) -> Unit {
    /**
     * Bitmap, error and showError go to the fragment unchanged, and the fragment handles every
     * case, on the main thread: Glide delivers the crop on its own.
     */
    override fun invoke(bitmap: Bitmap?, error: Error?, showError: Boolean) {
        Handler(Looper.getMainLooper()).post { outer.fragment.handleCropResult(bitmap, error, showError) }
    }
}
