/*
 * Shows a video post in a feed list and plays its video through Toro's ToroPlayer contract. bind
 * either applies a lick-only payload update or rebinds fully, storing the video URI, the play
 * permission and the post. Toro then calls initialize, play, pause and release. initialize builds
 * an ExoPlayerViewHelper over a looping, cached source, and release drops it. An event listener on
 * that helper swaps the thumbnail, spinner and player view as buffering and ready states arrive.
 * On a player error it retries once with the post's original video URL.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.Cache
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.OnDoubleTapListener
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.util.VideoCache
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener

import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.exoplayer.Config
import im.ene.toro.exoplayer.ExoCreator
import im.ene.toro.exoplayer.ExoPlayerViewHelper
import im.ene.toro.exoplayer.MediaSourceBuilder
import im.ene.toro.exoplayer.Playable
import im.ene.toro.exoplayer.ToroExo
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Implementing ToroPlayer lets a Toro Container pick this row for playback using wantsToPlay and
 * getPlayerOrder, while PostViewHolder binds the shared post views.
 */
open class VideoPostViewHolder(view: View) : PostViewHolder(view), ToroPlayer {
    /**
     * Reset on every full bind; while false, wantsToPlay returns false however much of the row is
     * visible.
     */
    protected var canPlayVideos: Boolean = true
    /**
     * Null until initialize creates it and again after release; every playback call goes through a
     * safe call, so a null helper turns them into no-ops.
     */
    private var helper: ExoPlayerViewHelper? = null
    /**
     * Comes from post.videoUrl at bind and is replaced by originalVideoUrl after a player error;
     * initialize builds no helper while it is null.
     */
    private var mediaUri: Uri? = null
    /**
     * Kept from initialize so the error listener can initialize again after releasing the helper.
     */
    private var container: Container? = null
    private var post: Post? = null

    open fun bind(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, menuListener: PostOptionsListener?, shareListener: ShareOptionsListener?,
             fromPetShow: Boolean, canPlayVideos: Boolean, screenName: String, showFollowButton: Boolean = true, payload: List<Any>?,
             errorListener: (String) -> Unit): Boolean {
        // A Post as first payload element means only the lick state changed, as sent by the
        // double-tap handler's notifyItemChanged(position, post), so only updateLicks runs and the
        // player and media views stay as they are.
        if (payload != null && payload.isNotEmpty()) {
            val data = payload.firstOrNull()
            val postPayload = data as? Post
            if (postPayload != null) {
                updateLicks(postPayload, adapter)
                return true
            }
        }

        // Any other payload, or none, takes the full rebind path; both paths return true.
        bindVideo(post, adapter, menuListener, shareListener, fromPetShow, canPlayVideos, screenName, showFollowButton, errorListener)
        return true
    }

    private fun bindVideo(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, menuListener: PostOptionsListener?,
                          shareListener: ShareOptionsListener?, fromPetShow: Boolean,
                          canPlayVideos: Boolean, screenName: String, showFollowButton: Boolean, errorListener: (String) -> Unit) {
        super.bind(post, adapter, menuListener, shareListener, fromPetShow, screenName, showFollowButton, errorListener)

        // Only stored here; an existing helper keeps its old source, so the new URI is used at the
        // next initialize after release.
        mediaUri = Uri.parse(post.videoUrl)
        this.canPlayVideos = canPlayVideos
        this.post = post

        // Starts every bind in thumbnail state; the player view is invisible rather than gone so
        // it keeps its space until the listener sees STATE_READY.
        itemView.findViewById<ImageView>(R.id.img_video_icon).visible()
        itemView.findViewById<ImageView>(R.id.img_post).visible()
        itemView.findViewById<PlayerView>(R.id.video_post).invisible()
        ImageUtils.loadImgPostWithThumb(itemView.context, post.image, itemView.findViewById<ImageView>(R.id.img_post), ImageSize.LARGE)

        // In the pet show, double-tap does nothing and only the second handler, the mute toggle,
        // acts; elsewhere double-tap likes or unlikes.
        val onTouchViewListener: View.OnTouchListener = if (fromPetShow) {
            OnDoubleTapListener(itemView.context, {}, {
                // Posts without audio ignore the mute gesture, so the shared mute setting is left
                // unchanged.
                if (post.audio) {
                    UserUtils.toggleMuted(itemView.context)
                    setMuted(post)
                    showMute()
                }
            })
        } else {
            OnDoubleTapListener(itemView.context, {
                //on double tap
                if (!post.liked) {
                    // Optimistic update: the flag and count change at once and the row is notified
                    // with the post as payload, which bind routes to updateLicks; the network call
                    // then runs on a background thread.
                    post.liked = true
                    post.licksCount++

                    val position = adapterPosition
                    adapter.notifyItemChanged(position, post)

                    doAsync {
                        val postResponse = PostsRepository.like(itemView.context, post.posterPetOwnerId, post.posterPetId, post.id)
                        uiThread {
                            // A failed response undoes the change; for example a count of 4 goes
                            // to 5 on tap and back to 4, with liked false again.
                            if (!postResponse.isSuccessful) {
                                post.liked = false
                                post.licksCount--

                                adapter.notifyItemChanged(position, post)
                            } else {
                                AnalyticsUtils.trackCustomEventToDoLick(post.posterPetOwnerId, post.posterPetId, post.id)
                            }
                        }

                    }
                } else {
                    // Mirror of the like branch: decrement now, call unlike in the background,
                    // restore liked and the count on failure.
                    post.liked = false
                    post.licksCount--
                    val position = adapterPosition
                    adapter.notifyItemChanged(position, post)

                    doAsync {
                        val postResponse = PostsRepository.unlike(itemView.context, post.posterPetOwnerId, post.posterPetId, post.id)
                        uiThread {
                            if (!postResponse.isSuccessful) {
                                post.liked = true
                                post.licksCount++
                                adapter.notifyItemChanged(position, post)
                            } else {
                                AnalyticsUtils.trackCustomEventToDoUnlick(post.posterPetOwnerId, post.posterPetId, post.id, null, false)
                            }
                        }
                    }
                }

            }, {
                if (post.audio) {
                    UserUtils.toggleMuted(itemView.context)
                    setMuted(post)
                    showMute()
                }
            })
        }

        // The media container and tag views may be missing from a layout, so they are looked up
        // with null-tolerant calls.
        val clMediaContainer: ConstraintLayout? = itemView.findViewById<ConstraintLayout>(R.id.post_media_container)
        clMediaContainer?.setOnTouchListener(onTouchViewListener)

        itemView.findViewById<ImageView>(R.id.img_tag_icon)?.gone()
        itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.gone()
    }

    override fun getPlayerView(): View {
        return itemView.findViewById<PlayerView>(R.id.video_post)
    }

    override fun getCurrentPlaybackInfo(): PlaybackInfo {
        // Before initialize or after release this returns a fresh PlaybackInfo instead of a saved
        // position.
        return helper?.latestPlaybackInfo ?: PlaybackInfo()
    }

    /**
     * The helper is built only when none exists, so repeated initialize calls reuse it and just
     * attach it to the container again.
     */
    override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
        if (helper == null) {
            this.container = container
            mediaUri?.let {
                // The looping source replays the video without end, and the shared VideoCache is
                // cast to ExoPlayer's Cache for the config.
                val config: Config = Config.Builder()
                    .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                    .setCache(VideoCache.getInstance() as Cache)
                    .build()

                val exoCreator: ExoCreator = ToroExo.with(itemView.context).getCreator(config)
                // Only this exception type is caught here; if it occurs, helper stays null and the
                // calls below do nothing.
                try {
                    helper = ExoPlayerViewHelper(this, it, null, exoCreator)
                } catch (e: UninitializedPropertyAccessException) {
                    if (Timber.treeCount() > 0) {
                        Timber.e(e, e.message.toString())
                    }
                }
            }
        }
        // The listener is added on each call; release removes it, so it is not attached twice
        // across a release cycle.
        try {
            helper?.initialize(container, playbackInfo)
            helper?.addEventListener(helperEventListener)
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) {
                Timber.e(e, "toro helper initialize error ${e.localizedMessage}")
            }
        }
    }

    override fun isPlaying(): Boolean {
        return try {
            // Any exception from the helper counts as not playing, so play may then try again.
            helper != null && helper!!.isPlaying
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) {
                Timber.e(e, "video isPlaying error ${e.localizedMessage}")
            }
            false
        }
    }

    override fun pause() {
        // Restores the thumbnail and hides the spinner before pausing, and only while playing, so
        // a paused row shows its still image.
        if (isPlaying) {
            itemView.findViewById<ImageView>(R.id.img_post).visible()
            itemView.findViewById<PlayerView>(R.id.video_post).invisible()
            itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).hide()

            try {
                helper?.pause()
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) {
                    Timber.e(e, "video pause error ${e.localizedMessage}")
                }
            }
        }
    }

    override fun wantsToPlay(): Boolean {
        // Needs more than 60% of the row visible in its parent; for example 0.5 visible returns
        // false even when videos are allowed.
        return ToroUtil.visibleAreaOffset(this, itemView.parent) > 0.6 && canPlayVideos
    }

    override fun play() {
        // The spinner stays up until the listener reports STATE_READY with playWhenReady and hides
        // it.
        if (!isPlaying) {
            itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).show()

            try {
                helper?.play()
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) {
                    Timber.e(e, "video play error ${e.localizedMessage}")
                }
            }
        }
    }

    override fun release() {
        try {
            // Clearing helper lets the next initialize build a fresh one with the current
            // mediaUri; if release throws, helper is not cleared.
            helper?.release()
            helper?.removeEventListener(helperEventListener)
            helper = null
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) {
                Timber.e(e, "video release error ${e.localizedMessage}")
            }
        }
    }

    /**
     * Toro ranks candidate players by adapter position.
     */
    override fun getPlayerOrder(): Int {
        return adapterPosition
    }

    /**
     * Reads the stored mute preference for posts with audio; a post without audio is always
     * silenced and its mute button hidden.
     */
    private fun setMuted(post: Post?) {
        try {
            if (post != null && post.audio) {
                if (UserUtils.isMuted(itemView.context)) {
                    helper?.setVolume(0f)
                    Glide.with(itemView.context).load(R.drawable.ic_sound_mute).into(itemView.findViewById<ImageButton>(R.id.btn_mute))
                } else {
                    helper?.setVolume(1f)
                    Glide.with(itemView.context).load(R.drawable.ic_sound).into(itemView.findViewById<ImageButton>(R.id.btn_mute))
                }
            } else {
                helper?.setVolume(0f)
                itemView.findViewById<ImageButton>(R.id.btn_mute).gone()
            }
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) {
                Timber.e(e, "setMuted error ${e.localizedMessage}")
            }
        }
    }

    /**
     * showMute runs first, so for a post without audio setMuted hides the button it just showed.
     */
    private fun setupMute() {
        showMute()
        setMuted(post)
    }

    /**
     * The button appears fully opaque and then fades to 0 after the resource delay over the short
     * animation time; setListener(null) drops a listener left from an earlier animation.
     */
    private fun showMute() {
        itemView.findViewById<ImageButton>(R.id.btn_mute).run {
            alpha = 1f
            visible()

            val muteVisibleDuration = itemView.context.resources.getInteger(R.integer.mute_visible_duration).toLong()
            val shortTime = itemView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            animate()
                .alpha(0f)
                .setStartDelay(muteVisibleDuration)
                .setDuration(shortTime)
                .setListener(null)
        }
    }

    /**
     * One instance per holder, created with it, so release can remove the same object initialize
     * added.
     */
    private val helperEventListener = object : Playable.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            when {
                // Volume is forced to 0 while buffering and set again only by setupMute once
                // playback is ready.
                playbackState == Player.STATE_BUFFERING -> {
                    helper?.volume = 0f
                    itemView.findViewById<ImageView>(R.id.img_post)?.visible()
                    itemView.findViewById<ImageView>(R.id.img_video_icon)?.visible()
                    itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.show()
                }
                // Ready but not meant to play, as when paused, changes no views.
                playbackState == Player.STATE_READY && playWhenReady -> {
                    itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.hide()
                    itemView.findViewById<PlayerView>(R.id.video_post)?.visible()
                    itemView.findViewById<ImageView>(R.id.img_video_icon)?.gone()

                    setupMute()
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            if (Timber.treeCount() > 0) {
                Timber.d("Player error on post list")
            }

            // Retries at most once per URL: with no original URL, or one already in use, it stops,
            // so a failing original cannot loop.
            val originalUrl = post?.originalVideoUrl
            if (originalUrl == null || Uri.parse(originalUrl) == mediaUri) {
                return
            }
            mediaUri = Uri.parse(originalUrl)
            release()

            // release has just nulled helper, so currentPlaybackInfo is a fresh PlaybackInfo and
            // the fallback video starts from the default position.
            container?.let {
                initialize(it, currentPlaybackInfo)
                play()
            }
        }
    }
}
