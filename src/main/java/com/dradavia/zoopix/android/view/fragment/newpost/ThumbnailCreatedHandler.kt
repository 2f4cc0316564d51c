/*
 * Receives a finished thumbnail. Only while navigation is still on the new post destination does
 * it post the thumbnail to the media view model, hide the image crop progress overlay and move on
 * to the filters screen; otherwise it just logs.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.graphics.Bitmap
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.util.NavigatorUtils
import timber.log.Timber

internal class ThumbnailCreatedHandler(
    private val context: Context,
    private val fragment: GalleryFragment,
    private val bitmap: Bitmap,
    private val error: Error?,
    private val showError: Boolean
) : (Bitmap) -> Unit {
    override fun invoke(thumbnail: Bitmap) {
        // If the user has already left the new post screen, the thumbnail is dropped.
        if (NavigatorUtils.getCurrentController()?.currentDestination?.id == R.id.new_post_dest) {
            if (Timber.treeCount() > 0) {
                Timber.d("++++-> thumbnail preview created")
            }
            // postValue delivers the thumbnail safely from whichever thread calls this handler.
            fragment.mediaViewModel.bitmapThumbnail.postValue(thumbnail)
            fragment.requireView().findViewById<RelativeLayout>(R.id.image_crop_progress_container)
                ?.gone()
            NavigatorUtils.navigateToFilters(fragment.activity as? AppCompatActivity?)
        } else {
            if (Timber.treeCount() > 0) {
                Timber.d( "++++-> not in new post anymore")
            }
        }
    }
}
