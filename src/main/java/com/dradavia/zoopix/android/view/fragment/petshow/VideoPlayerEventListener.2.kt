package com.dradavia.zoopix.android.view.fragment.petshow

import android.net.Uri
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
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
 * Handles state changes for the [ExoPlayer] instance while playing a video [Post].
 */
class VideoPlayerEventListener(private val dataSourceFactory: DefaultDataSourceFactory,
                               private val loopingSource: Ref.ObjectRef<LoopingMediaSource>,
                               private val activity: AppCompatActivity,
                               private val post: Post,
                               private val observer: PostObserver) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Only STATE_READY changes visibility; buffering, idle and ended states leave the views as
        // they are.
        if (playbackState == Player.STATE_READY) {
            // Ready and playing swaps the thumbnail and video icon for the player view and hides
            // the spinner, then applies this post's mute state.
            if (playWhenReady) {
                observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.visible()
                observer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.hide()
                observer.fragment.requireView().findViewById<ImageView>(R.id.img_post)?.gone()
                observer.fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.gone()

                observer.fragment.setupMute(post)
            } else {
                // Ready but not playing hides the player view and leaves the thumbnail views
                // untouched.
                observer.fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.invisible()
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        super.onPlayerError(error)
        // Logging is skipped when no Timber tree is planted.
        if (Timber.treeCount() > 0) {
            Timber.d(null as Throwable?, "Player error on pet show post detail")
        }

        // Rebuild the media source, using HLS when the URL points to an .m3u8 playlist
        val uri = Uri.parse(post.originalVideoUrl)
        // A URL containing "m3u8" anywhere, not only as its extension, is played as HLS;
        // everything else uses the extractor source.
        val videoSource = if (post.originalVideoUrl?.contains("m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        } else {
            ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        }
        // The looping wrapper goes into the shared ref so other holders of that ref see the
        // rebuilt source.
        loopingSource.element = LoopingMediaSource(videoSource)

        // Prepare the player with the source.
        observer.fragment.player?.release()
        observer.fragment.player?.prepare(videoSource)
    }
}
