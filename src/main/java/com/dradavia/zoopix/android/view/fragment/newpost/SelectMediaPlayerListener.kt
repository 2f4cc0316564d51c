/*
 * Watches playback of a gallery video chosen for preview. Once the player is ready, the video
 * views are shown and the image view is removed. On a playback error, the media file is rescanned,
 * the selection is dropped, the player is released and the albums are reloaded.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.media.MediaScannerConnection
import android.widget.FrameLayout

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.GalleryMedia

internal class SelectMediaPlayerListener(private val context: Context, private val fragment: GalleryFragment, private val media: GalleryMedia) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Views switch only on STATE_READY, so the still image stays visible while the player is
        // buffering.
        if (playbackState == Player.STATE_READY) {
            fragment.requireView().findViewById<PlayerView>(R.id.video_gallery_selected)?.visible()
            fragment.requireView().findViewById<FrameLayout>(R.id.layout_clickable_media)?.visible()
            fragment.requireView().findViewById<PhotoView>(R.id.image_gallery_selected)?.gone()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // Passes the media URI to MediaScannerConnection with no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(context, arrayOf(media.uri), null, null)
        // The selection is cleared before the player is released and the albums are reloaded.
        fragment.viewModel?.selectedMedia = null
        fragment.player?.release()
        fragment.loadAlbums()
    }
}
