/*
 * Binds one Post to the views of a post detail screen each time the observed value changes,
 * rebuilding the whole screen rather than patching it. onChanged first releases any player left
 * from the previous emission. If the post is non-null and the fragment has a context, it fills in
 * the header, follow state, media, caption, likes, comments, share, category buttons and pet tags.
 * Listener objects are created fresh for each post and receive this observer, so they reach the
 * fragment through it. When the media is a video, a new looping HLS player is stored on the
 * fragment for the next emission to release.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.ablanco.zoomy.Zoomy
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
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
import com.dradavia.zoopix.android.util.OnDoubleTapListener
import com.dradavia.zoopix.android.util.PetTagsUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ExpandableTextView

import kotlin.jvm.internal.Ref

/**
 * Observes a nullable Post; every listener and runnable created in onChanged receives this
 * instance and the current post.
 */
class PostDetailFragmentObserver<T>(
        val postDetailFragment: PostDetailFragment
) : Observer<Post?> {
    /** The screen being bound, as the listeners built here read it. */
    val fragment: PostDetailFragment get() = postDetailFragment

    override fun onChanged(post: Post?) {
        // Runs before the null checks, so a null post or a missing context still stops and frees
        // the previous player; a new player is only created below for video posts.
        postDetailFragment.player?.release()

        if (post != null) {
            // With no context, nothing is bound and the views keep their earlier contents.
            postDetailFragment.context?.also { context ->
                val myPetId = UserUtils.getCurrentPet(context)?.id

                // Each section sets both the shown and the hidden state, because the same views
                // are reused when a later emission brings a different post.
                postDetailFragment.requireView().findViewById<TextView>(R.id.txt_post_username).text = post.posterPetUsername

                if (post.isPetVerified) {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.visible()
                } else {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_verified)?.gone()
                }

                if (post.isPetRescued) {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
                } else {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_rescued)?.gone()
                }

                if (post.showPetMemorial) {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.visible()
                } else {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_pet_memorial)?.gone()
                }



                // Both listeners are replaced on every emission, so a click always acts on the
                // post that is currently shown and the pet id read just above.
                postDetailFragment.followListener = ObserveFollowClick(context, myPetId, this@PostDetailFragmentObserver, post)
                postDetailFragment.unfollowListener = UnfollowClick(context, myPetId, this@PostDetailFragmentObserver, post)

                // A null pet id counts as someone else's post, so the follow controls are still
                // shown when no current pet is found.
                if (myPetId == null || myPetId != post.posterPetId) {
                    // It's not my post
                    val followingStatus = post.followingStatus
                    if (followingStatus != null) {
                        // Any status other than the two known values is treated the same as a
                        // missing status and shows the not-following state.
                        when (followingStatus) {
                            "FOLLOW_PENDING" -> postDetailFragment.setFollowPending()
                            "FOLLOW_ACCEPTED" -> postDetailFragment.requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                            else -> postDetailFragment.setNotFollowing()
                        }
                    } else {
                        postDetailFragment.setNotFollowing()
                    }
                } else {
                    // It's my post
                    postDetailFragment.requireView().findViewById<LinearLayout>(R.id.action_button)?.invisible()
                }

                // Without an activity, the profile click, avatar, media sizing and video setup are
                // all skipped, but the text, counts and buttons below are still bound.
                if (postDetailFragment.activity != null) {
                    postDetailFragment.requireView().findViewById<LinearLayout>(R.id.user_container).setOnClickListener(ProfileClick(postDetailFragment.activity!!, context, this@PostDetailFragmentObserver, post))

                    ImageUtils.loadAvatarWithThumb(postDetailFragment.activity!!, post.posterPetAvatar, postDetailFragment.requireView().findViewById<ImageView>(R.id.img_username))

                    val imgPost = postDetailFragment.requireView().findViewById<ImageView>(R.id.img_post)
                    val ratio = imgPost.layoutParams as ConstraintLayout.LayoutParams
                    // Builds the ConstraintLayout ratio from the post's own size, for example 1080
                    // wide and 1350 high gives "1080:1350", so the view's height follows its width
                    // in that proportion.
                    ratio.dimensionRatio = post.imageWidth.toString() + ":" + post.imageHeight.toString()

                    val videoPost = postDetailFragment.requireView().findViewById<PlayerView>(R.id.video_post)
                    val ratioVideo = videoPost.layoutParams as ConstraintLayout.LayoutParams
                    // The player view gets the same ratio, so photo and video posts take up the
                    // same space.
                    ratioVideo.dimensionRatio = post.imageWidth.toString() + ":" + post.imageHeight.toString()

                    // The runnable is posted to the current thread's looper and runs 200 ms later,
                    // after this binding pass has finished.
                    Handler().postDelayed(ReloadImageRunnable(postDetailFragment.activity!!, context, this@PostDetailFragmentObserver, post), 200L)

                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_reload_icon).setOnClickListener(ReloadImageClick(postDetailFragment.activity!!, context, this@PostDetailFragmentObserver, post))

                    // Resets the video view and its icon for every post, so a photo post shown
                    // after a video post does not keep the video state.
                    postDetailFragment.requireView().findViewById<PlayerView>(R.id.video_post).invisible()
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_video_icon).gone()

                    // Video post: set up looping HLS playback
                    if (post.videoUrl != null) {
                        postDetailFragment.requireView().findViewById<ImageView>(R.id.img_video_icon).visible()
                        postDetailFragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).show()
                        // The four buffer values are ExoPlayer's minimum buffer, maximum buffer,
                        // buffer before playback starts and buffer before it resumes after
                        // rebuffering: 1.5 s, 60 s, 1 s and 1 s.
                        postDetailFragment.player = ExoPlayerFactory.newSimpleInstance(
                                context,
                                DefaultRenderersFactory(context),
                                DefaultTrackSelector(), DefaultLoadControl.Builder()
                                .setBufferDurationsMs(
                                        1500,
                                        60000,
                                        1000,
                                        1000)
                                .createDefaultLoadControl())
                        postDetailFragment.requireView().findViewById<PlayerView>(R.id.video_post).player = postDetailFragment.player

                        // One data source factory serves the first HLS source and is also given to
                        // the event listener.
                        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.dradavia.zoopix.android"), DefaultBandwidthMeter())
                        val uri = Uri.parse(post.videoUrl)
                        val videoSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                        // Shared holder so the event listener can swap the source
                        val loopingSource = Ref.ObjectRef<LoopingMediaSource>()
                        loopingSource.element = LoopingMediaSource(videoSource)
                        // Playback starts automatically only if the fragment is currently marked
                        // as visible to the user. Otherwise the player is prepared but stays
                        // paused.
                        postDetailFragment.player?.playWhenReady = postDetailFragment.userVisibleHint
                        postDetailFragment.player?.addListener(
                                PostVideoPlayerListener(dataSourceFactory, loopingSource, context, this@PostDetailFragmentObserver, post)
                        )
                        // Prepare the player with the source.
                        postDetailFragment.player?.prepare(loopingSource.element)
                    } else {
                        // Photo posts hide the player view.
                        postDetailFragment.requireView().findViewById<PlayerView>(R.id.video_post).gone()
                    }
                }

                // The title starts hidden and is shown only for a non-null, non-empty title, so a
                // blank caption leaves no empty space.
                postDetailFragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title).gone()
                val title = post.title
                if (title != null && title.isNotEmpty()) {
                    postDetailFragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title).visible()
                    MentionsUtil.setTextWithMentionsAndHashTags(
                            context, postDetailFragment.requireView().findViewById<ExpandableTextView>(R.id.txt_post_title),
                            title, null, null, false, post.links)
                }

                // A single double-tap handler serves both media kinds. Video posts receive raw
                // touches, while photo posts receive them through Zoomy's tap callbacks.
                val onDoubleTapListener = OnDoubleTapListener(
                        context,
                        LikeToggleAction(context, this@PostDetailFragmentObserver, post),
                        MuteAndTagsAction(context, this@PostDetailFragmentObserver, post)
                )
                if (post.videoUrl != null) {
                    postDetailFragment.requireView().findViewById<ConstraintLayout>(R.id.post_media_container).setOnTouchListener(onDoubleTapListener)
                } else {
                    // The cast requires the fragment's context to be an AppCompatActivity and
                    // throws at run time if it is not.
                    Zoomy.Builder(context as AppCompatActivity).target(postDetailFragment.requireView().findViewById<ConstraintLayout>(R.id.post_media_container))
                            .tapListener(ZoomTapListener(onDoubleTapListener))
                            .doubleTapListener(ZoomDoubleTapListener(onDoubleTapListener))
                            .register()
                }

                // Load likes
                postDetailFragment.updateLickData(post)

                // A count of zero hides the label. Any positive count is shown in the form
                // produced by NumberFormatter.
                if (post.commentsCount > 0L) {
                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_comments_count).visible()
                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_comments_count).text = NumberFormatter.formatCount(post.commentsCount)
                } else {
                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_comments_count).gone()
                }

                postDetailFragment.requireView().findViewById<TextView>(R.id.txt_post_date).text = DateTimeUtils.getRelativeTimeText(post.createdAt)


                // The comment preview and the "more comments" button are shown or hidden together,
                // depending only on whether the post carries a first comment.
                if (post.firstComment != null) {
                    postDetailFragment.requireView().findViewById<LinearLayout>(R.id.first_comment_container).visible()
                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).visible()

                    if (post.firstComment != null) {
                        MentionsUtil.setTextWithMentionsAndHashTags(
                                context, postDetailFragment.requireView().findViewById<ExpandableTextView>(R.id.txt_first_comment_text),
                                post.firstComment!!.comment, post.firstComment!!.commenterPet, ExpandFirstCommentAction(post.firstComment!!, context, this@PostDetailFragmentObserver, post), false,
                                post.firstComment!!.links)
                    }

                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).setOnClickListener(ViewCommentsClickListener(this@PostDetailFragmentObserver, post))

                } else {
                    postDetailFragment.requireView().findViewById<LinearLayout>(R.id.first_comment_container).gone()
                    postDetailFragment.requireView().findViewById<TextView>(R.id.txt_button_more_comments).gone()

                }

                // The share icon starts hidden. For a private pet it is shown only when the
                // current pet's owner id matches the poster's owner id. For any other post it is
                // always shown, but with a different click listener.
                postDetailFragment.requireView().findViewById<ImageView>(R.id.ic_share_post)?.gone()
                if (post.isPetPrivate) {
                    val myPet = UserUtils.getCurrentPet(context)
                    if (myPet != null && myPet.ownerId == post.posterPetOwnerId) {
                        postDetailFragment.requireView().findViewById<ImageView>(R.id.ic_share_post)?.visible()
                        postDetailFragment.requireView().findViewById<ImageView>(R.id.ic_share_post)?.setOnClickListener(ObserveShareClickListener(this@PostDetailFragmentObserver, post))
                    }
                } else {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.ic_share_post)?.visible()
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.ic_share_post)?.setOnClickListener(ObserveShareClickListener2(this@PostDetailFragmentObserver, post))
                }

                postDetailFragment.requireView().findViewById<LinearLayout>(R.id.btn_comments).setOnClickListener(ObserveCommentsClickListener(this@PostDetailFragmentObserver, post))

                postDetailFragment.requireView().findViewById<TextView>(R.id.txt_post_options).setOnClickListener(ObserveOptionsClickListener(this@PostDetailFragmentObserver, post))

                // One button serves both the needs-love and the zoopermart categories. It is
                // hidden first, so a post in neither category, or one with no usable link, leaves
                // it hidden.
                postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).gone()
                if ("needsLove" == post.category) {
                    // Fall back to the business link when no needs-love link is set
                    var needsLoveURL = post.needsLoveURL
                    // For example, an empty needs-love link with a set business link opens the
                    // business link. If both are null or empty, the button stays hidden.
                    if (needsLoveURL.isNullOrEmpty()) {
                        needsLoveURL = post.businessURL
                    }
                    if (needsLoveURL != null && needsLoveURL.isNotEmpty()) {
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_needslove_circle_small))
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).visible()
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).setOnClickListener(ObserveOpenUrlClickListener(needsLoveURL, context, this@PostDetailFragmentObserver, post))
                    }
                }
                // Same as the needs-love case, but with the zoopermart link, the zoopermart icon
                // and its own click listener.
                if ("zoopermart" == post.category) {
                    // Fall back to the business link when no zoopermart link is set
                    var zoopermartURL = post.zoopermartURL
                    if (zoopermartURL.isNullOrEmpty()) {
                        zoopermartURL = post.businessURL
                    }
                    if (zoopermartURL != null && zoopermartURL.isNotEmpty()) {
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_zoopermarket_circle_small))
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).visible()
                        postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_needs_love_zoopermart).setOnClickListener(ObserveOpenUrlClickListener2(zoopermartURL, context, this@PostDetailFragmentObserver, post))
                    }
                }
                // The pet-show button is independent of the shared category button and is hidden
                // for every other category.
                if ("petshow" == post.category) {
                    postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_petshow_post).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_petshow))
                    postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_petshow_post)?.visible()
                    postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_petshow_post)?.setOnClickListener(ObservePetShowClickListener(context, this@PostDetailFragmentObserver, post))
                } else {
                    postDetailFragment.requireView().findViewById<ImageButton>(R.id.btn_petshow_post)?.gone()
                }

                // Pet tags apply only to photo posts with at least one tag. Video posts only hide
                // the tag icon.
                if (post.videoUrl != null) {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_tag_icon)?.gone()

                } else if (post.petPhotoTags != null && post.petPhotoTags?.size!! > 0) {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_tag_icon)?.visible()
                    val deleteListener = ObservePetTagDeleteListener(post.petPhotoTags!!, context, this@PostDetailFragmentObserver, post)
                    // The delete listener holds the same tag list that is passed to PetTagsUtil
                    // together with the post.
                    PetTagsUtil.showPetTags(post, postDetailFragment.requireView().findViewById(R.id.frame_layout_tag_pet), deleteListener)
                } else {
                    postDetailFragment.requireView().findViewById<ImageView>(R.id.img_tag_icon)?.gone()
                }

                // The progress indicator is turned off only once the whole post has been bound. It
                // is not turned off here for a null post or a missing context.
                postDetailFragment.showProgress(false)
            }
        }
    }
}
