/*
 * Player callbacks for a video post on the detail screen. When the player is ready and playing,
 * the video view replaces the still image and loading indicator, and mute is set up; when it is
 * ready but paused, the video view is hidden. On the first error, the listener builds a looping
 * source from the post's original URL, writes it into the shared reference and restarts the
 * fragment's player with it.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Post
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Shows the video once playback is ready and rebuilds the media source after a player error.
 * Handles state changes for the [ExoPlayer] instance while playing a video [Post].
 */
class VideoPlayerEventListener (
    private val dataSourceFactory: DefaultDataSourceFactory,
    private val loopingSource: Ref.ObjectRef<MediaSource>,
    private val context: Context,
    private val post: Post,
    private val observer: PostDetailObserver
) : Player.EventListener {
    /** The original file is tried once; a failure of that, or no original URL, ends playback. */
    private var triedOriginal = false

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState){
            // Only STATE_READY is handled; idle, buffering and ended states change nothing.
            Player.STATE_READY ->
                if (playWhenReady){
                    observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.visible()
                    observer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.hide()
                    observer.fragment.requireView().findViewById<ImageView>(R.id.img_post)?.gone()
                    observer.fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.gone()
                    observer.fragment.setupMute(post)
                }else{
                    observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.invisible()
                }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // Logs only when a Timber tree is planted, and the error itself is not passed to the log.
        if (Timber.treeCount() > 0) {
            Timber.d(
                null as Throwable?,
                "Player error on petshow history post detail"
            )
        }

        if (triedOriginal) return
        // The flag is set before the URL check, so a post with no original URL also uses up its
        // single retry.
        triedOriginal = true
        // HLS streams need their own source type; anything else goes through the extractor
        val uri = Uri.parse(post.originalVideoUrl ?: return)
        // Example: a URL containing m3u8, such as video.m3u8, gets an HLS source, while video.mp4
        // goes to the extractor.
        val source = if (post.originalVideoUrl?.contains("m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
        } else {
            ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
        }
        // The new source is written into the shared reference so other holders of that reference
        // see the replacement.
        loopingSource.element = LoopingMediaSource(source)
        // Stopping and then preparing with the looping source restarts playback; if the fragment
        // has no player, nothing restarts.
        observer.fragment.player?.stop()
        observer.fragment.player?.prepare(loopingSource.element)
    }
}
