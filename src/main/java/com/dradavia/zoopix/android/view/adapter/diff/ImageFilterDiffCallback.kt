package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.zomato.photofilters.utils.ThumbnailItem

// Thumbnails count as the same when they show the same filter.
class ImageFilterDiffCallback : DiffUtil.ItemCallback<ThumbnailItem>() {
    override fun areItemsTheSame(oldItem: ThumbnailItem, newItem: ThumbnailItem): Boolean {
        return oldItem.filterName == newItem.filterName
    }

    override fun areContentsTheSame(oldItem: ThumbnailItem, newItem: ThumbnailItem): Boolean {
        return oldItem == newItem
    }

}
