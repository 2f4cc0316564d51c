package com.dradavia.zoopix.android.util

import android.graphics.Bitmap
import com.zomato.photofilters.utils.ThumbnailItem

/**
 * Collects the filter previews of the filters screen and renders them in one pass. The list is
 * shared, so the screen clears it before adding a new set and when it goes away.
 */
object FilterThumbnailsManager {

    private val thumbs = ArrayList<ThumbnailItem>()

    fun clearThumbs() {
        thumbs.clear()
    }

    fun addThumb(thumbnailItem: ThumbnailItem) {
        thumbs.add(thumbnailItem)
    }

    /**
     * Scales each added item's image to width x height and runs the item's filter over its own
     * copy, so the items never share a bitmap that a filter writes into.
     */
    fun processThumbs(width: Int, height: Int): List<ThumbnailItem> {
        thumbs.forEach { thumb ->
            thumb.image?.let { image ->
                var scaled = Bitmap.createScaledBitmap(image, width, height, false)
                if (scaled === image) {
                    scaled = image.copy(Bitmap.Config.ARGB_8888, true)
                }
                thumb.image = thumb.filter.processFilter(scaled)
            }
        }
        return ArrayList(thumbs)
    }
}
