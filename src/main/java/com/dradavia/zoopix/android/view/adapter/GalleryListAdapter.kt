/*
 * Shows device gallery media in a paged grid and tracks one selected row. A tap sets selectedPos,
 * whose setter redraws both the old and the new row, then scrolls the attached RecyclerView to
 * that row and passes the media to onSelect. Each bind reads the selected flag that
 * onBindViewHolder set on the row, tints the thumbnail from it, and shows a duration label only
 * when the media has one.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.getDisplayWidth
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.GalleryMedia
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.view.adapter.diff.ImageGalleryDiffCallback
import kotlinx.android.synthetic.main.item_gallery.view.*
import kotlin.math.roundToInt

class GalleryListAdapter(var onSelect: (GalleryMedia) -> Unit
) : PagedListAdapter<GalleryMedia, RecyclerView.ViewHolder>(ImageGalleryDiffCallback()) {
    /**
     * Set when the adapter is attached to a RecyclerView, and used by the click handler to scroll
     * to the tapped row.
     */
    private lateinit var galleryRecyclerView:RecyclerView
    var selectedMedia:GalleryMedia? = null
    var selectedPos = 0
        set(value) {
            // The old position is notified before the new value is stored, so that row rebinds as
            // unselected. For example, moving from 3 to 7 rebinds rows 3 and 7.
            notifyItemChanged(field)
            field = value
            notifyItemChanged(field)
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        galleryRecyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is GalleryItemViewHolder){
            // The flag is set before bind because bind reads itemView.isSelected to choose the
            // tint.
            holder.itemView.isSelected = selectedPos == position
            holder.bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryItemViewHolder {
        return GalleryItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false))
    }

    inner class GalleryItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(media: GalleryMedia?) {
            if(media == null) return
            Glide.with(itemView.context).load(media.uri).into( itemView.image_gallery)
            // Row height is a quarter of the display width. For example, a 1080 px wide display
            // gives 270 px rows.
            itemView.image_gallery.layoutParams.height = (itemView.context.getDisplayWidth()/4).roundToInt()
            itemView.image_gallery.requestLayout()
            itemView.image_gallery.isSelected = itemView.isSelected
            if(itemView.isSelected){
                itemView.image_gallery.setColorFilter(ContextCompat.getColor(itemView.context,R.color.gallery_item_selected), PorterDuff.Mode.MULTIPLY);
            }else{
                // A reused view keeps its previous filter, so unselected rows must clear it
                // explicitly.
                itemView.image_gallery.clearColorFilter()
            }
            itemView.setOnClickListener {
                selectedPos = layoutPosition
                galleryRecyclerView.smoothScrollToPosition(selectedPos)
                onSelect(media)
            }

            // Videos show their duration; anything else hides the label
            media.duration?.let {
                // The label is made visible again here because a reused row may have hidden it.
                itemView.txt_duration?.let {
                    it.text = DateTimeUtils.formatVideoTime(media.duration!!.toLong())
                    it.visible()
                }
            } ?: kotlin.run {
                itemView.txt_duration?.gone()
            }
        }
    }
}
