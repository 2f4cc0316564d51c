package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.graphics.Bitmap

internal class CropResultHandler(
    private val fragmentContext: Context,
    private val outer: OnViewCreatedClickListener
) :
    (Bitmap?, Error?, Boolean) -> Unit {
    /**
     * Bitmap, error and showError go to the fragment unchanged, and the fragment handles every
     * case.
     */
    override fun invoke(bitmap: Bitmap?, error: Error?, showError: Boolean) {
        outer.fragment.handleCropResult(bitmap, error, showError)
    }
}
