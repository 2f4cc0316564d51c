package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.GalleryMedia

// Gallery items count as the same when they point at the same media.
class ImageGalleryDiffCallback : DiffUtil.ItemCallback<GalleryMedia>() {
    override fun areItemsTheSame(oldItem: GalleryMedia, newItem: GalleryMedia): Boolean {
        return oldItem.uri == newItem.uri
    }

    override fun areContentsTheSame(oldItem: GalleryMedia, newItem: GalleryMedia): Boolean {
        return oldItem == newItem
    }

}
