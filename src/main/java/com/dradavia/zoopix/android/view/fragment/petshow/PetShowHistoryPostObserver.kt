/*
 * Renders one Post into the pet show history detail screen each time the observed value changes,
 * and wires up its video playback, navigation, sharing, mute toggle, award badge and follow
 * button. The observer works only through the fragment it holds: it looks up views with
 * requireView, replaces fragment.player, assigns followListener and unfollowListener, and calls
 * the fragment's progress, mute and follow-state methods. Each change first releases the previous
 * player, then hides the optional views and shows only those the post needs, so a new post does
 * not inherit the last one's state. Because requireView throws when the fragment has no view,
 * onChanged must only run while that view exists.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Handler
import android.util.DisplayMetrics
import android.net.Uri
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.ablanco.zoomy.Zoomy
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.AwardType
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtil
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ExpandableTextView

/**
 * Observer bound to one fragment instance; it keeps no state of its own, and anything that must
 * outlive a call is stored on the fragment.
 */
internal class PetShowHistoryPostObserver(private val fragment: PetShowHistoryPostDetailFragment) : Observer<Post?> {

    override fun onChanged(post: Post?) {
        // Runs before the null check, so even a null emission stops and frees the player built for
        // the previous post. The field is not cleared here; a video post assigns a new player
        // below.
        fragment.player?.release()
        if (post == null) return
        // Only when both dimensions are positive are the image and video views resized to the
        // screen width at the post's aspect ratio. Otherwise their layout heights stay as they
        // were.
        val postHeight = post.imageHeight
        val postWidth = post.imageWidth
        if (postWidth > 0 && postHeight > 0) {
            val displayMetrics = DisplayMetrics()
            fragment.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            // Multiplies before dividing so integer division keeps precision: a 1080x1350 image on
            // a 720 px wide screen gives 1350 * 720 / 1080 = 900 px. If the activity is null,
            // getMetrics never fills the metrics, widthPixels stays 0 and the height becomes 0.
            val imageHeight = postHeight * displayMetrics.widthPixels / postWidth
            fragment.requireView().findViewById<ImageView>(R.id.img_post).apply {
                layoutParams.height = imageHeight
            }
            fragment.requireView().findViewById<PlayerView>(R.id.video_post).apply {
                layoutParams.height = imageHeight
            }
        }

        fragment.requireView().findViewById<TextView>(R.id.txt_post_username).text = post.posterPetUsername

        // Each badge is switched explicitly both ways, so a view reused for another post never
        // keeps a badge that does not apply.
        if (post.isPetVerified) {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.visible()
        } else {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.gone()
        }
        if (post.isPetRescued) {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
        } else {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.gone()
        }
        if (post.showPetMemorial) {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.visible()
        } else {
            fragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.gone()
        }

        // Avatar, profile click and the delayed post image all need the activity, so none of them
        // is set up when the fragment is detached.
        fragment.activity?.let { activity ->
            fragment.requireView().findViewById<LinearLayout>(R.id.user_container).setOnClickListener { _ ->
                if (post.posterPetId > 0) {
                    NavigatorUtils.navigateToProfile(activity as? AppCompatActivity, post)
                }
            }

            ImageUtils.loadAvatarWithThumb(
                activity, post.posterPetAvatar,
                fragment.requireView().findViewById(R.id.img_username)
            )

            // load the post image. The 200 ms delay lets the visible content load first.
            Handler().postDelayed({
                // Uses the nullable view instead of requireView because this runs 200 ms later,
                // when the fragment's view may already be gone. In that case null targets are
                // passed to the loader.
                ImageUtils.loadImgPostWithThumb(activity, post.image, fragment.view?.findViewById(R.id.img_post), ImageSize.LARGE, fragment.view?.findViewById(R.id.img_reload_icon))
            }, 200)
        }

        // Hidden first and shown again only for a non-empty title, so a null or blank title leaves
        // the view gone.
        fragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title).gone()
        post.title?.let { title ->
            if (title.isNotEmpty()) {
                fragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title).visible()
                fragment.context?.let {
                    MentionsUtil.setTextWithMentionsAndHashTags(
                        it,
                        fragment.requireView().findViewById(R.id.txt_post_title),
                        title, links = post.links
                    )
                }
            }
        }

        // Video views are reset before the branch. Invisible rather than gone keeps the player's
        // space in the layout until playback is ready.
        fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.gone()
        fragment.requireView().findViewById<PlayerView>(R.id.video_post).invisible()
        fragment.context?.let { context ->
            if (post.videoUrl != null) {
                fragment.requireView().findViewById<ImageView>(R.id.img_post).visible()
                fragment.requireView().findViewById<ImageView>(R.id.img_video_icon).visible()
                fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).show()
                // Buffer values in milliseconds: at least 1.5 s and at most 60 s buffered, with
                // playback starting after 1 s of data, both at first and after a rebuffer.
                fragment.player = ExoPlayerFactory.newSimpleInstance(
                    context,
                    DefaultRenderersFactory(context), DefaultTrackSelector(),
                    DefaultLoadControl.Builder().setBufferDurationsMs(
                        1500,
                        60000,
                        1000,
                        1000
                    ).createDefaultLoadControl())
                // Attaches the new player to the view so frames render there. The fragment keeps
                // the reference, so the next onChanged can release it.
                fragment.requireView().findViewById<PlayerView>(R.id.video_post).player = fragment.player
                val dataSourceFactory = DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, "com.dradavia.zoopix.android"),
                    DefaultBandwidthMeter()
                )
                // The video URL is treated as an HLS stream. Wrapping it in LoopingMediaSource
                // repeats it without end.
                val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(post.videoUrl))
                // Declared var because the STATE_ENDED branch replaces it with a freshly built
                // source.
                var loopingSource = LoopingMediaSource(hlsMediaSource)

                // Starts playing only if the fragment is currently marked visible to the user.
                // Otherwise the player prepares and waits.
                fragment.player?.playWhenReady = fragment.userVisibleHint
                fragment.player?.addListener(object : Player.EventListener {
                    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) { }
                    override fun onLoadingChanged(isLoading: Boolean) { }
                    // Drives the placeholder swap: buffering and idle show the spinner, and ready
                    // hides the still image, reveals the video and hides the spinner. Other states
                    // and every other callback are ignored.
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).show()
                            }
                            Player.STATE_ENDED -> {
                                // When playback ends, a new looping HLS source is built from the
                                // same factory and URL, then prepared on the same player.
                                loopingSource = LoopingMediaSource(
                                    HlsMediaSource.Factory(dataSourceFactory)
                                        .createMediaSource(Uri.parse(post.videoUrl))
                                )
                                fragment.player?.prepare(loopingSource)
                            }
                            Player.STATE_READY -> {
                                fragment.requireView().findViewById<ImageView>(R.id.img_post).gone()
                                fragment.requireView().findViewById<PlayerView>(R.id.video_post).visible()
                                fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).hide()
                            }
                            Player.STATE_IDLE -> {
                                fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).show()
                            }
                        }
                    }
                    override fun onRepeatModeChanged(repeatMode: Int) { }
                    override fun onPlayerError(error: ExoPlaybackException?) { }
                    override fun onPositionDiscontinuity(reason: Int) { }
                    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) { }
                    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) { }
                    override fun onSeekProcessed() { }
                })

                // Called after the listener is attached, so the listener receives the state
                // changes from the first preparation.
                fragment.player?.prepare(loopingSource)

                // Tapping the media toggles mute, as on the live pet show post detail.
                fragment.requireView().findViewById<ConstraintLayout>(R.id.post_media_container).setOnClickListener {
                    // Taps are ignored for posts without audio. For posts with audio, the stored
                    // mute preference is flipped first, then the fragment applies it to this post
                    // and shows the mute indicator.
                    if (post.audio) {
                        UserUtils.toggleMuted(context)
                        fragment.setMuted(post)
                        fragment.showMute()
                    }
                }
            } else {
                // Image-only post: the player view is removed from the layout and pinch-zoom is
                // registered on the media container, with the tap and double-tap listeners
                // NoOpTapListener and NoOpDoubleTapListener. The cast requires the context to be
                // an AppCompatActivity.
                fragment.requireView().findViewById<PlayerView>(R.id.video_post).gone()
                fragment.requireView().findViewById<ImageView>(R.id.img_post).visible()
                Zoomy.Builder(context as AppCompatActivity)
                    .target(fragment.requireView().findViewById(R.id.post_media_container))
                    .tapListener(NoOpTapListener)
                    .doubleTapListener(NoOpDoubleTapListener)
                    .register()
            }
        }

        // A count of zero or less hides the label. Any positive count is shown through
        // NumberFormatter.formatCount.
        post.commentsCount.apply {
            if (this > 0) {
                fragment.requireView().findViewById<TextView>(R.id.txt_comments_count)?.visible()
                fragment.requireView().findViewById<TextView>(R.id.txt_comments_count)?.text = NumberFormatter.formatCount(this)
            } else {
                fragment.requireView().findViewById<TextView>(R.id.txt_comments_count)?.gone()
            }
        }

        fragment.requireView().findViewById<TextView>(R.id.txt_post_date).text = DateTimeUtils.getRelativeTimeText(post.createdAt)

        // The first-comment block and the more-comments button appear only when the post carries a
        // first comment. Tapping inside the comment text, or tapping the button, opens the
        // comments screen for this post.
        if (post.firstComment != null) {
            fragment.requireView().findViewById<LinearLayout>(R.id.first_comment_container).visible()
            fragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).visible()

            post.firstComment?.let { firstComment ->
                fragment.context?.let { context ->
                    MentionsUtil.setTextWithMentionsAndHashTags(
                        context, fragment.requireView().findViewById(R.id.txt_first_comment_text), firstComment.comment,
                        firstComment.commenterPet,
                        { NavigatorUtils.navigateToComments(fragment.activity as? AppCompatActivity, post, true) },
                        links = firstComment.links)
                }
            }

            // The listener is set only in this branch. The else branch hides the button, so a
            // stale listener from an earlier post is never reachable.
            fragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).setOnClickListener { _ ->
                NavigatorUtils.navigateToComments(fragment.activity as? AppCompatActivity, post, true)
            }

        } else {
            fragment.requireView().findViewById<LinearLayout>(R.id.first_comment_container).gone()
            fragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).gone()
        }

        fragment.requireView().findViewById<ImageView>(R.id.ic_share_post).setOnClickListener { _ ->
            fragment.onSharePost(post, AnalyticsUtils.ShareSource.SourcePetShowPost)
        }

        fragment.context?.let { context ->
            fragment.requireView().findViewById<ImageView>(R.id.ic_comments).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_comment))
        }

        // A tap on the comments button does nothing when there is no context or no current pet.
        fragment.requireView().findViewById<LinearLayout>(R.id.btn_comments).setOnClickListener { _ ->
            val context = fragment.context
            if (context == null || UserUtils.getCurrentPet(context) == null) {
                return@setOnClickListener
            }
            NavigatorUtils.navigateToComments(fragment.activity as? AppCompatActivity, post, true)
        }

        // All three award views start hidden. They appear only when both a context and an award
        // exist, and the ranking text is formatted from post.ranking.
        fragment.requireView().findViewById<ImageView>(R.id.img_award).gone()
        fragment.requireView().findViewById<TextView>(R.id.txt_place).gone()
        fragment.requireView().findViewById<TextView>(R.id.txt_ranking).gone()
        fragment.context?.let { context ->
            post.award?.let { award ->
                fragment.requireView().findViewById<ImageView>(R.id.img_award).visible()
                fragment.requireView().findViewById<TextView>(R.id.txt_place).visible()
                fragment.requireView().findViewById<TextView>(R.id.txt_ranking).visible()
                fragment.requireView().findViewById<TextView>(R.id.txt_ranking).text = context.getString(R.string.ranking, post.ranking)
                // Each of the four award types picks its own icon and place label: Gold is first
                // place, Silver second, Bronze third and Top10 the top pet ribbon.
                when (award) {
                    AwardType.Gold -> {
                        fragment.requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_gold)
                        fragment.requireView().findViewById<TextView>(R.id.txt_place).text = context.getString(R.string.first_place)
                    }
                    AwardType.Silver -> {
                        fragment.requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_silver)
                        fragment.requireView().findViewById<TextView>(R.id.txt_place).text = context.getString(R.string.second_place)
                    }
                    AwardType.Bronze -> {
                        fragment.requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_bronze)
                        fragment.requireView().findViewById<TextView>(R.id.txt_place).text = context.getString(R.string.third_place)
                    }
                    AwardType.Top10 -> {
                        fragment.requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_toppet_ribbon_blue)
                        fragment.requireView().findViewById<TextView>(R.id.txt_place).text = context.getString(R.string.top_pet)
                    }
                }
            }

            // Votes above Int.MAX_VALUE are clamped to it, because getQuantityString takes an Int
            // for both the plural choice and the format argument.
            if (post.votes > Int.MAX_VALUE) {
                fragment.requireView().findViewById<TextView>(R.id.txt_vote_count).text = context.resources.getQuantityString(R.plurals.vote, Int.MAX_VALUE, Int.MAX_VALUE)
            } else {
                fragment.requireView().findViewById<TextView>(R.id.txt_vote_count).text = context.resources.getQuantityString(R.plurals.vote, post.votes.toInt(), post.votes.toInt())
            }

            fragment.requireView().findViewById<TextView>(R.id.txt_post_date).text = DateTimeUtils.getRelativeTimeText(post.createdAt)
            // The options menu handles only the share item. The listener returns true for every
            // item, so any click counts as consumed.
            fragment.requireView().findViewById<TextView>(R.id.txt_petshow_post_options).setOnClickListener { _ ->
                fragment.context?.let { context ->
                    PopupMenu(context, fragment.requireView().findViewById(R.id.txt_petshow_post_options)).run {
                        menuInflater.inflate(R.menu.menu_post, menu)
                        setOnMenuItemClickListener { item: MenuItem ->
                            when (item.itemId) {
                                R.id.menu_share -> {
                                    fragment.onSharePost(post, AnalyticsUtils.ShareSource.SourcePetShowPost)
                                }
                            }
                            true
                        }
                        show()
                    }
                }
            }
        }

        // Retries the same large image load into the post image view, passing the reload icon to
        // the loader again.
        fragment.requireView().findViewById<ImageView>(R.id.img_reload_icon).setOnClickListener { _ ->
            ImageUtils.loadImgPostWithThumb(fragment.activity, post.image, fragment.requireView().findViewById(R.id.img_post), ImageSize.LARGE, fragment.requireView().findViewById(R.id.img_reload_icon))
        }

        // Hides the fragment's progress indicator once the views above are bound.
        fragment.showProgress(false)

        // Follow handling needs a current pet. Without one, no follow or unfollow listener is
        // assigned and the action button is left as it was.
        fragment.context?.let { context ->
            UserUtils.getCurrentPet(context)?.let { pet ->
                val petId = pet.id // my pet
                // Both listeners are rebuilt on every change, so they always refer to the post
                // currently shown.
                fragment.followListener = FollowClick(petId, context, post, fragment)
                fragment.unfollowListener = UnfollowClick(petId, context, post, fragment)
                // On another pet's post, an accepted follow hides the action button, a pending
                // follow shows the pending state, and any other status, including null, shows the
                // not-following state. On the pet's own post the button is hidden.
                if (petId != post.posterPetId) {
                    when (post.followingStatus) {
                        "FOLLOW_ACCEPTED" -> {
                            fragment.requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                        }
                        "FOLLOW_PENDING" -> {
                            fragment.setFollowPending()
                        }
                        else -> {
                            fragment.setNotFollowing()
                        }
                    }
                } else {
                    fragment.requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                }
            }
        }
    }
}
