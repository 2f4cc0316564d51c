/*
 * Loads media when a different album is selected, and ignores repeated selections. For a new
 * album, the fragment remembers it, the view model's media data and selected media are cleared,
 * and media are fetched, after which the fragment starts observing them.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.model.Album
import timber.log.Timber

internal class SelectedAlbumObserver(private val fragment: GalleryFragment) :
    Observer<Album> {
    override fun onChanged(albumSelected: Album?) {
        if (Timber.treeCount() > 0) {
            Timber.d("gallery albumSelected onChanged")
        }
        if (fragment.currentAlbum != albumSelected) {
            fragment.currentAlbum = albumSelected
            // A null selection is still stored as currentAlbum, but nothing is loaded.
            albumSelected?.apply {
                fragment.viewModel?.run {
                    mediaLiveData = null
                }
                fragment.viewModel?.run {
                    selectedMedia = null
                }
                fragment.viewModel?.getMedias(this) {
                    fragment.observeMedias()
                }
            }
        }

    }
}
