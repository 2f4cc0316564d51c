/*
 * Shows a list of albums, each row with the album's name, a cover image, its item count and a
 * media-type label. AlbumDiffCallback drives the list updates, and a tap on a row passes that
 * row's album to onSelectAlbum.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Album
import com.dradavia.zoopix.android.model.MediaType
import com.dradavia.zoopix.android.view.adapter.diff.AlbumDiffCallback

class AlbumsListAdapter(
    private val onSelectAlbum: (Album) -> Unit
) : ListAdapter<Album, AlbumsListAdapter.AlbumsViewHolder>(AlbumDiffCallback()) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumsViewHolder {
    val inflate =
      LayoutInflater.from(parent.context).inflate(R.layout.item_album, parent, false)
    return AlbumsViewHolder(inflate)
  }

  override fun onBindViewHolder(holder: AlbumsViewHolder, position: Int) {
    val result = getItem(position)
    holder.bind(result)
  }

  /**
   * The class is inner so that bind can reach the adapter's onSelectAlbum callback.
   */
  inner class AlbumsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(album: Album) {
      itemView.findViewById<TextView>(R.id.txt_album_name).text = album.folderName
      // Glide loads mediaPath into image_album, tied to the item view's context.
      Glide.with(itemView.context).load(album.mediaPath).into(itemView.findViewById<ImageView>(R.id.image_album))
      itemView.findViewById<TextView>(R.id.txt_album_size).text = album.count.toString()
      // VIDEO and IMAGE each get their own label, and any other mediaType value gets the
      // content_type_all label.
      itemView.findViewById<TextView>(R.id.txt_album_content_type).text = when (album.mediaType) {
        MediaType.VIDEO -> itemView.context.getString(R.string.content_type_video)
        MediaType.IMAGE -> itemView.context.getString(R.string.content_type_image)
        else -> itemView.context.getString(R.string.content_type_all)
      }

      // The listener is set again on every bind, so a recycled holder reports the album it shows
      // now rather than an earlier one.
      itemView.setOnClickListener {
        onSelectAlbum(album)
      }
    }
  }
}
