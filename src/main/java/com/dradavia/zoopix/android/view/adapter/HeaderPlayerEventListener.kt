/*
 * Keeps the video views in the comments header in step with the player state, and retries with the
 * post's original video URL after a playback error. On READY the player view shows, the
 * placeholder icon and loading spinner hide, and the mute state is applied. Any other state
 * reverses this and also shows the mute button for posts with audio. Error recovery releases and
 * reinitializes the holder's player with its current playback info, then starts playback again.
 */
package com.dradavia.zoopix.android.view.adapter

import android.net.Uri
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import im.ene.toro.exoplayer.Playable
import im.ene.toro.widget.Container
import timber.log.Timber

internal class PlayerEventListener(private val holder: CommentsListAdapter.HeaderViewHolder, private val container: Container) : Playable.DefaultEventListener() {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Checking treeCount skips building the log string when no Timber tree is planted.
        if (Timber.treeCount() > 0) {
            Timber.d("Player playback state: $playbackState playwhenready: $playWhenReady")
        }
        when (playbackState) {
            Player.STATE_READY -> {
                holder.itemView.findViewById<PlayerView>(R.id.video_post)?.visible()
                holder.itemView.findViewById<ImageView>(R.id.img_video_icon)?.gone()
                holder.itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).gone()
                holder.setMuted(holder.adapter.post)
            }
            else -> {
                holder.itemView.findViewById<PlayerView>(R.id.video_post)?.gone()
                holder.itemView.findViewById<ImageView>(R.id.img_video_icon)?.visible()
                holder.itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).visible()
                // A null post counts as having no audio, so the mute button stays as it was.
                if (holder.adapter.post?.audio == true) {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_mute)?.visible()
                }
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        if (Timber.treeCount() > 0) {
            Timber.d("Player error on comments")
        }
        val originalUrl = holder.adapter.post?.originalVideoUrl
        // This stops when there is no original URL or the holder already plays it, so an original
        // video that also fails does not restart in a loop.
        if (originalUrl == null || Uri.parse(originalUrl) == holder.mediaUri) {
            return
        }
        // The URI is recorded before reinitializing, and it is what the check above compares
        // against on the next error.
        holder.mediaUri = Uri.parse(originalUrl)
        holder.release()
        holder.initialize(container, holder.currentPlaybackInfo)
        holder.play()
    }
}
