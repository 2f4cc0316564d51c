/*
 * Listens to the post detail player. When playback is ready and set to play, it reveals the video
 * and hides the play icon, loader and still image; when ready but paused, it makes the video
 * invisible. On a player error, it retries with the post's original video URL by storing a new
 * looping source in the shared Ref, releasing the fragment's player and binding a new one to the
 * same PlayerView. The retry player's own listener only releases the player on error, so a second
 * failure stops playback.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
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

class PostVideoPlayerListener(
    val dataSourceFactory: DefaultDataSourceFactory,
    val loopingSource: Ref.ObjectRef<LoopingMediaSource>,
    val context: Context,
    val observer: PostDetailFragmentObserver<*>,
    val post: Post
) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)

        // Only STATE_READY changes the views; buffering, idle and ended states leave them as they
        // are.
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                observer.fragment.setupMute(post)
                observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.visible()
                observer.fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.gone()
                observer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.hide()
                observer.fragment.requireView().findViewById<ImageView>(R.id.img_post)?.gone()
            } else {
                observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.invisible()
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)

        // The error is logged only when a Timber tree has been planted.
        if (Timber.treeCount() > 0) Timber.e(error, "Player error on post detail for videoUrl: " + post.videoUrl)

        // Retry playback with the original video URL in a fresh player
        val uri = Uri.parse(post.originalVideoUrl ?: return)
        // A URL containing "m3u8" is treated as an HLS playlist; any other URL goes through the
        // extractor-based source.
        val mediaSource = if (post.originalVideoUrl?.contains("m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        } else {
            ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        }
        // The source is written into the Ref rather than a local, so anything sharing that Ref
        // sees the looping source now in use.
        loopingSource.element = LoopingMediaSource(mediaSource)

        // The failed player is released and cleared before the replacement is created, so its
        // resources are not held alongside the new player.
        observer.fragment.player?.release()
        observer.fragment.player = null

        val trackSelector = DefaultTrackSelector()

        // The load control uses a minimum buffer of 1500 ms and a maximum of 60000 ms, and it
        // needs 1000 ms buffered both before playback starts and after a rebuffer.
        observer.fragment.player = ExoPlayerFactory.newSimpleInstance(
            context,
            DefaultRenderersFactory(context),
            trackSelector,
            DefaultLoadControl.Builder().setBufferDurationsMs(
                1500, 60000,
                1000, 1000).createDefaultLoadControl()
        )
        val playerView = observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)
        playerView.player = observer.fragment.player
        // The new player starts playing only if userVisibleHint currently marks the fragment as
        // visible to the user.
        observer.fragment.player?.playWhenReady = observer.fragment.userVisibleHint

        observer.fragment.player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)

                if (playbackState == Player.STATE_READY) {
                    if (playWhenReady) {
                        observer.fragment.setupMute(post)
                        observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.visible()
                        observer.fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.gone()
                        observer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.hide()
                        observer.fragment.requireView().findViewById<ImageView>(R.id.img_post)?.gone()
                    } else {
                        observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.invisible()
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)

                if (Timber.treeCount() > 0) Timber.e(error, "Player error on post detail for originalVideoUrl: " + post.originalVideoUrl)

                // There is no further retry: the player is released and set to null, and the views
                // are left as they were.
                observer.fragment.player?.release()
                observer.fragment.player = null
            }
        })
        // Nothing loads until prepare is called, and that happens after the listener is attached
        // so its first ready state is seen.
        observer.fragment.player?.prepare(loopingSource.element)
    }
}
