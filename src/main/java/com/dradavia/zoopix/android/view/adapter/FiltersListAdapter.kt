/*
 * Lists photo-filter thumbnails, each with its filter name and preview bitmap, and reports a
 * tapped filter to onFilterSelected. All holders share selectedPos, which records the last chosen
 * row so that tapping it again does nothing.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.diff.ImageFilterDiffCallback
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem
import kotlinx.android.synthetic.main.item_filter.view.*
import org.jetbrains.anko.imageBitmap

class FiltersListAdapter(
    var onFilterSelected: (Filter) -> Unit
) : ListAdapter<ThumbnailItem, FiltersListAdapter.ImageFilterViewHolder>(ImageFilterDiffCallback()) {

    /**
     * Starts at 0, the first row, and is compared with layoutPosition on every tap.
     */
    var selectedPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageFilterViewHolder {
        return ImageFilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false))
    }

    override fun onBindViewHolder(holder: ImageFilterViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ImageFilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(thumbnailItem: ThumbnailItem) {
            itemView.txt_filter_name.text = thumbnailItem.filterName
            // A recycled Bitmap cannot be drawn, so such images are skipped along with null ones.
            if (thumbnailItem.image != null && !thumbnailItem.image!!.isRecycled) {
                itemView.img_filter.imageBitmap = thumbnailItem.image
            }
            itemView.setOnClickListener {
                // For example, with selectedPos 2, tapping row 2 is ignored, while tapping row 5
                // applies its filter and sets selectedPos to 5.
                if (layoutPosition != selectedPos) {
                    onFilterSelected(thumbnailItem.filter)
                    selectedPos = layoutPosition
                    notifyItemChanged(selectedPos)
                    // filterName must be non-null here, or the !! throws after the filter has
                    // already been applied.
                    AnalyticsUtils.trackCustomEvenPhotoFilter(thumbnailItem.filterName!!)
                }
            }
        }
    }
}
