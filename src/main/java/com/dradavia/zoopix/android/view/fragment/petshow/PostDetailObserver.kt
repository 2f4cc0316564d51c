/*
 * Renders one pet-show post into the detail fragment's already-inflated view each time the
 * observed value changes. onChanged first releases any earlier player and sizes the media views to
 * the post's aspect ratio. It then fills the header, caption, rating, share, theme colour and
 * media sections. Click and rating behaviour goes to separate listener objects, which receive this
 * observer so they can reach the fragment through parent. Video posts get a new looping HLS
 * ExoPlayer stored on the fragment, and image posts get zoom support instead. Last, the progress
 * indicator is hidden and the follow button state is chosen from the current pet and the post's
 * following status.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Handler
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtil
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ExpandableTextView

import java.util.Timer
import kotlin.jvm.internal.Ref

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ablanco.zoomy.Zoomy

/**
 * Holds only the fragment reference, and every view lookup goes through fragment.requireView().
 * onChanged must therefore run only while the fragment has a view, because requireView throws
 * IllegalStateException otherwise.
 */
class PostDetailObserver(
    val fragment: PetShowPostDetailFragment
) : Observer<Post?> {
    /** The fragment, as the helpers that call this observer read it. */
    val parent get() = fragment

    override fun onChanged(post: Post?) {
        // A null post is ignored completely, so the previous content, player and progress state
        // stay as they were.
        post ?: return

        // Releases the player from an earlier emission before a new one may be built below, so two
        // posts' players are not left running side by side.
        fragment.player?.release()
        // When the context is not an AppCompatActivity, all view binding is skipped; only hiding
        // the progress and setting the follow state below still run.
        val activity = fragment.context as? AppCompatActivity
        if (activity != null) {
            val height = post.imageHeight
            val width = post.imageWidth
            // Zero or negative dimensions skip the resize, which avoids division by zero and keeps
            // the layout's own height.
            if (width > 0 && height > 0) {
                val displayMetrics = DisplayMetrics()
                activity.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                // Scales the post's height to the full screen width while keeping its aspect
                // ratio, using integer division. For example, a 1200x800 image on a 1080 px wide
                // screen gives 800 * 1080 / 1200 = 720 px.
                val deviceScreenHeight =
                    height * displayMetrics.widthPixels / width
                run {
                    run {
                        // The image and video views get the same height, so switching between them
                        // keeps the media area the same size.
                        fragment.requireView().findViewById<ImageView>(R.id.img_post).also {
                            val params = it.layoutParams
                            params.height = deviceScreenHeight
                        }
                    }
                    run {
                        fragment.requireView().findViewById<PlayerView>(R.id.video_post).also {
                            val params = it.layoutParams
                            params.height = deviceScreenHeight
                        }
                    }
                }
            }

            // Hide comment views
            fragment.requireView()
                .findViewById<LinearLayout>(R.id.first_comment_container)?.also {
                    it.gone()
                }
            fragment.requireView()
                .findViewById<TextView>(R.id.txt_button_more_comments)?.also {
                    it.gone()
                }

            fragment.requireView().findViewById<TextView>(R.id.txt_post_username).also {
                it.text = post.posterPetUsername
            }

            // Each badge is set to either visible or gone on every emission, so a badge from a
            // previous post never stays on screen.
            if (post.isPetVerified) {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.also {
                    it.visible()
                }
            } else {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.also {
                    it.gone()
                }
            }

            if (post.isPetRescued) {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.also {
                    it.visible()
                }
            } else {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.also {
                    it.gone()
                }
            }

            if (post.showPetMemorial) {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.also {
                    it.visible()
                }
            } else {
                fragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.also {
                    it.gone()
                }
            }

            // Needs the fragment to be attached to an activity; when it is not, the profile click,
            // avatar and delayed thumbnail load are all skipped.
            fragment.activity?.also { currentActivity ->
                fragment.requireView().findViewById<LinearLayout>(R.id.user_container)
                    .setOnClickListener(ProfileClickListener(currentActivity, post, this))

                ImageUtils.loadAvatarWithThumb(
                    currentActivity,
                    post.posterPetAvatar,
                    fragment.requireView().findViewById(R.id.img_username)
                )
                // The no-argument Handler posts to the current thread's looper, so
                // ThumbLoadRunnable runs 200 ms later on this thread instead of inside onChanged.
                Handler().postDelayed(
                    ThumbLoadRunnable(currentActivity, post, this), 200L
                )
            }

            // The title is hidden first and shown again only for a non-null, non-empty title, so
            // both null and "" leave it gone.
            fragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title)?.also {
                it.gone()
            }
            post.title?.also { title ->
                if (title.isNotEmpty()) {
                    fragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title)
                        ?.also {
                            it.visible()
                        }
                    MentionsUtil.setTextWithMentionsAndHashTags(
                        activity,
                        fragment.requireView()
                            .findViewById<ExpandableTextView>(R.id.txt_post_title),
                        title,
                        links = post.links

                    )
                }
            }
            fragment.requireView().findViewById<TextView>(R.id.txt_post_date)?.also {
                it.text = DateTimeUtils.getRelativeTimeText(post.createdAt)
            }

            // Converts the screen width from pixels to dp as px * 160 / densityDpi. For example,
            // 1080 px at 420 dpi gives 411 after integer division. The vote listener and the final
            // width check both use this value.
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics);
            val displayDensity = displayMetrics.densityDpi
            val displayWidth = displayMetrics.widthPixels
            val deviceScreenWidth = displayWidth * 160 / displayDensity

            // Set RatingBar listener
            if (post.yourVote == null) {
                // Enable voting
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    it.setIsIndicator(false)
                }
                // Hide other rating components for non-votes
                fragment.requireView().findViewById<TextView>(R.id.txt_overall_rating)?.also {
                    it.gone()
                }
                fragment.requireView().findViewById<TextView>(R.id.txt_ranking)?.also {
                    it.gone()
                }
                fragment.requireView().findViewById<TextView>(R.id.txt_your_vote)?.also {
                    it.gone()
                }
                fragment.requireView().findViewById<ProgressBar>(R.id.bar_overall_rating)
                    ?.also {
                        it.gone()
                    }
                // Change rating bar step size to 0.01
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    // A 0.01 step lets a drag settle on fine fractional ratings instead of the
                    // bar's coarser default steps.
                    it.stepSize = 0.01f
                }
                // Set on rating changed action
                var guard = Ref.ObjectRef<Timer>().apply { element = Timer() }
                // The Timer goes inside a Ref.ObjectRef, a mutable holder whose element can be
                // reassigned by any code holding the reference. The listener also gets the dp
                // screen width computed above.
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    it.onRatingBarChangeListener = VoteRatingChangeListener(
                        guard, deviceScreenWidth, activity, post, this
                    )
                }
            } else {
                // Disable voting
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    // After a vote the bar only displays. The ranking text appears only for a
                    // positive ranking, so zero or a negative ranking hides it.
                    it.setIsIndicator(true)
                }
                // Show overall ranking
                if (post.ranking > 0) {
                    fragment.requireView().findViewById<TextView>(R.id.txt_ranking)?.also {
                        it.visible()
                    }
                    fragment.requireView().findViewById<TextView>(R.id.txt_ranking)?.also {
                        it.text = activity.getString(R.string.ranking, post.ranking)
                    }
                } else {
                    fragment.requireView().findViewById<TextView>(R.id.txt_ranking)?.also {
                        it.gone()
                    }
                }
            }
            // Show overall rating and number of votes
            if (post.votes == 1L) {
                // Exactly one vote uses the singular string. Any other count, including 0, uses
                // the plural form with the formatted vote count.
                fragment.requireView().findViewById<TextView>(R.id.txt_overall_rating)
                    ?.also {
                        it.text = activity.getString(
                            R.string.overall_rating_1_vote,
                            NumberFormatter.formatOneDecimal(post.rate)
                        )
                    }
            } else {
                fragment.requireView().findViewById<TextView>(R.id.txt_overall_rating)
                    ?.also {
                        it.text = activity.getString(
                            R.string.overall_rating,
                            NumberFormatter.formatOneDecimal(post.rate),
                            NumberFormatter.formatCount(post.votes)
                        )
                    }
            }
            // Show your vote
            val yourVote = post.yourVote
            // The bar is set to 0 when there is no vote, so a vote shown for an earlier post does
            // not stay on the bar.
            if (yourVote != null) {
                val yourUserVote = yourVote.toFloat()
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    it.rating = yourUserVote
                }
            } else {
                fragment.requireView().findViewById<RatingBar>(R.id.rating_bar)?.also {
                    it.rating = 0f
                }
            }
            // Show overall rating progress bar
            fragment.requireView().findViewById<ProgressBar>(R.id.bar_overall_rating)
                ?.also {
                    // Progress is rate * 100 / numStars, which reads as a percentage when the
                    // bar's max is 100. For example, rate 3.5 with 5 stars gives 350 / 5 = 70. The
                    // rating_bar lookup here has no null check.
                    val rate100 = post.rate * 100
                    val numStars = fragment.requireView()
                        .findViewById<RatingBar>(R.id.rating_bar).numStars
                    it.progress = (rate100 / numStars).toInt()
                    it.progressDrawable =
                        ContextCompat.getDrawable(activity, R.drawable.progress_bar_lightblue)
                }

            // Light blue is the default share colour, and the theme block below may override it.
            fragment.requireView().findViewById<TextView>(R.id.txt_share)?.also {
                it.setTextColor(ContextCompat.getColor(activity, R.color.lightBlue))
            }
            fragment.requireView().findViewById<TextView>(R.id.txt_share)?.also {
                // The share, reload and options listeners all get the post and this observer, and
                // reach the fragment through parent.
                it.setOnClickListener(ShareClickListener(post, this))
            }

            fragment.requireView().findViewById<ImageView>(R.id.img_reload_icon)?.also {
                it.setOnClickListener(ImageReloadClickListener(post, this))
            }

            fragment.requireView().findViewById<TextView>(R.id.txt_petshow_post_options)
                ?.also {
                    it.setOnClickListener(OptionsMenuClickListener(post, this))
                }

            // Set colors from current petshow
            UserUtils.getPetShowStatus(activity)?.current?.newTheme?.also { newTheme ->
                newTheme.mainColor?.also { mainColor ->
                    val color = PetShowThemeUtil.parseColorOrNull(mainColor, "mainColor") ?: return@also

                    // Set main color for share text / share icon
                    fragment.requireView().findViewById<TextView>(R.id.txt_share)?.also {
                        // If the main colour fails to parse, return@also leaves only this block,
                        // so the share and progress colours keep their defaults.
                        it.setTextColor(color)
                    }
                    fragment.requireView().findViewById<ImageView>(R.id.img_share_arrow)?.also {
                        it.drawable?.setTint(color)
                    }
                    // Set main color for overall rating progress bar
                    fragment.requireView().findViewById<ProgressBar>(R.id.bar_overall_rating)
                        .also {
                            // The cast expects the progress drawable set above to be a
                            // LayerDrawable with at least two layers; any other drawable throws
                            // ClassCastException. Only layer 1 gets the SRC_ATOP colour filter.
                            val progress = it.progressDrawable as LayerDrawable
                            progress.getDrawable(1)
                                .setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                        }
                }
                // The secondary colour is parsed and skipped the same way, independently of the
                // main colour. It tints layer 2 of the rating bar's layered drawable.
                newTheme.secondaryColor?.also { secondaryColor ->
                    val color = PetShowThemeUtil.parseColorOrNull(secondaryColor, "secondaryColor") ?: return@also
                    // Set secondary color for rating bar
                    fragment.requireView().findViewById<RatingBar>(R.id.rating_bar).also {
                        val progress = it.progressDrawable as LayerDrawable
                        progress.getDrawable(2)
                            .setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            // Before branching, the video icon is hidden and the player view is made invisible, so
            // it still holds its layout space.
            fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.also {
                it.gone()
            }
            fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.also {
                it.invisible()
            }
            // Falls back to the zoomable image when there is no video or no media container
            post.videoUrl?.let {
                // For video posts, the still image stays visible under the video icon while the
                // loading indicator shows.
                fragment.requireView().findViewById<ImageView>(R.id.img_post)?.also {
                    it.visible()
                }
                fragment.requireView().findViewById<ImageView>(R.id.img_video_icon)?.also {
                    it.visible()
                }
                fragment.requireView()
                    .findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video)?.also {
                        it.show()
                    }
                // In ExoPlayer's argument order, the buffer settings are: minimum buffer 1500 ms,
                // maximum 60000 ms, 1000 ms buffered before playback starts, and 1000 ms after a
                // rebuffer.
                val player = ExoPlayerFactory.newSimpleInstance(
                    activity,
                    DefaultRenderersFactory(activity),
                    DefaultTrackSelector(),
                    DefaultLoadControl.Builder().setBufferDurationsMs(
                        1500,
                        60000,
                        1000,
                        1000
                    ).createDefaultLoadControl()
                )

                // Stored on the fragment so the release at the top of the next onChanged call can
                // reach this instance.
                fragment.player = player

                fragment.requireView().findViewById<PlayerView>(R.id.video_post)?.also {
                    it.player = player
                }

                val dataSourceFactory = DefaultDataSourceFactory(
                    activity, Util.getUserAgent(
                        activity,
                        "com.dradavia.zoopix.android"
                    ), DefaultBandwidthMeter()
                )

                // The URL is treated as an HLS stream, and LoopingMediaSource repeats it without
                // end.
                val uri: Uri? = Uri.parse(post.videoUrl)
                val videoSource = HlsMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(uri)
                val loopingSource = LoopingMediaSource(videoSource)

                // Playback starts on its own only when the fragment's userVisibleHint is true at
                // this moment.
                fragment.player?.playWhenReady = fragment.userVisibleHint

                // The listener is added before prepare, so it sees the state changes that
                // preparation causes. It also gets the data source factory and a reassignable
                // holder for the looping source.
                fragment.player?.addListener(
                    VideoPlayerEventListener(dataSourceFactory, Ref.ObjectRef<MediaSource>().apply { element = loopingSource }, activity, post, this)
                )

                fragment.player?.prepare(loopingSource)

                // The tap-to-mute handler is attached only in the video branch.
                fragment.requireView()
                    .findViewById<ConstraintLayout>(R.id.post_media_container)?.also {
                        it.setOnClickListener(
                            MuteToggleClickListener(
                                activity, post, this
                            )
                        )
                    }
            } ?: run {
                // For image posts the player view is set gone rather than invisible, and Zoomy is
                // registered on the media container with no-op single and double tap listeners.
                fragment.requireView().findViewById<PlayerView>(R.id.video_post).also {
                    it.gone()
                }
                fragment.requireView().findViewById<ImageView>(R.id.img_post)?.visible()
                Zoomy.Builder(activity)
                    .target(fragment.requireView().findViewById<ConstraintLayout>(R.id.post_media_container))
                    .tapListener(NoOpTapListener).doubleTapListener(NoOpDoubleTapListener)
                    .register()
            }
            // Hide your-vote text below the minimum device screen width
            deviceScreenWidth.also {
                // Compares the dp width against an integer resource. On narrower screens the
                // your-vote text is removed, whether or not the user has voted.
                if (it < activity.resources.getInteger(R.integer.min_device_screen_width)) {
                    fragment.requireView().findViewById<TextView>(R.id.txt_your_vote)?.also {
                        it.gone()
                    }
                }
            }
        }
        // Runs even when the activity block above was skipped.
        fragment.showProgress(false)

        fragment.context?.also { context ->
            UserUtils.getCurrentPet(context)?.also { currentPet ->
                val currentPetId = currentPet.id
                // Both follow handlers are assigned whenever there is a current pet, including on
                // the pet's own posts.
                fragment.followListener = FollowClickHandler(currentPetId, context, post, this)
                fragment.unfollowListener = UnfollowClickHandler(currentPetId, context, post, this)

                // On the pet's own post the action button is made invisible. Otherwise
                // FOLLOW_ACCEPTED hides it too, FOLLOW_PENDING shows the pending state, and any
                // other value, null included, shows the not-following state.
                if (currentPetId != post.posterPetId) {
                    when (post.followingStatus) {
                        "FOLLOW_ACCEPTED" -> fragment.requireView()
                            .findViewById<LinearLayout>(R.id.action_button)?.also {
                                it.invisible()
                            }
                        "FOLLOW_PENDING" -> fragment.setFollowPending()
                        else -> fragment.setNotFollowing()
                    }
                } else {
                    fragment.requireView().findViewById<LinearLayout>(R.id.action_button)
                        ?.also {
                            it.invisible()
                        }
                }
            }
        }
    }
}
