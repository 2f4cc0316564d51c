/*
 * Shows a post's comment thread in a paged RecyclerView: an optional header row carries the post's
 * media, author and caption, and the remaining rows carry comments with their replies, licks,
 * delete and reply actions. The listener classes in CommentsListAdapterHelper receive a holder and
 * send each user action back through that holder's methods to the lambdas the adapter was built
 * with. Deleting a comment takes four steps: the delete button opens a confirmation dialog, the
 * positive button starts CommentDeleteTask off the main thread, the task calls a repository, and
 * on success it reports to onDeleteComment on the UI thread. The header holder is also a Toro
 * player: bind sets mediaUri first, and a later initialize builds the ExoPlayer helper from it.
 * Changing the adapter's post rebinds row 0.
 */
package com.dradavia.zoopix.android.view.adapter

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.PluralsRes
import androidx.appcompat.app.AppCompatActivity
import com.ablanco.zoomy.TapListener
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Response
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ablanco.zoomy.Zoomy
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.MentionsUtil
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.PetTagsUtil
import com.dradavia.zoopix.android.util.VideoCache
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.ProfileClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.MuteClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.ZoomTapListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.ReloadClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.PetshowClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.BindCommentReplyClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.BindCommentDeleteClickListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.ViewRepliesButtonListener
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapterHelper.BindCommentLicksClickListener
import com.dradavia.zoopix.android.view.adapter.diff.CommentDiffCallback
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.exoplayer.Config
import im.ene.toro.exoplayer.ExoPlayerViewHelper
import im.ene.toro.exoplayer.MediaSourceBuilder
import im.ene.toro.exoplayer.ToroExo
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container
import timber.log.Timber

/**
 *
 * Helper class for [CommentsListAdapter]
 *
 */
object CommentsListAdapterHelper {

    /**
     * Opens the poster's profile. The context is cast with as?, so a holder that is not hosted in
     * an AppCompatActivity passes null on to NavigatorUtils.
     */
    class ProfileClickListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            val activity = holder.itemView.context as? AppCompatActivity
            NavigatorUtils.navigateToProfile(activity, post)
        }
    }

    /**
     * Handles a tap on the mute button. The stored preference is toggled before setMuted runs,
     * because setMuted reads UserUtils.isMuted to choose the volume and the icon.
     */
    class MuteClickListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            UserUtils.toggleMuted(holder.itemView.context)
            holder.setMuted(post)
        }
    }

    class ZoomTapListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : TapListener {
        /**
         * Handles a single tap on the zoomable media. Two independent toggles can fire on the same
         * tap: mute, only for a video post with audio, and the pet tag overlay, only when the post
         * has at least one tag.
         */
        override fun onTap(view: View) {
            if (post.videoUrl != null && post.audio)
            {
                UserUtils.toggleMuted(holder.itemView.context)
                holder.setMuted(post)
            }

            // Pet tags
            if (post.petPhotoTags?.isNotEmpty() == true) {
                holder.itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.apply {
                    // A visible overlay becomes GONE. Any other state, GONE or INVISIBLE, becomes
                    // VISIBLE.
                    visibility = if( holder.itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.visibility == View.VISIBLE) {
                        View.GONE
                    }
                    else {
                        View.VISIBLE
                    }
                }
            }
        }

    }

    /**
     * Repeats the same large-image load that bind performs, including the reload icon, so a tap on
     * that icon retries the load.
     */
    class ReloadClickListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            ImageUtils.loadImgPostWithThumb(holder.itemView.context,
                    post.image, holder.itemView.findViewById(R.id.img_post), ImageSize.LARGE,
                    holder.itemView.findViewById(R.id.img_reload_icon_comments))
        }
    }

    /**
     * Opens the pet show detail for the post. When the host is not an AppCompatActivity, nothing
     * happens.
     */
    class PetshowClickListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            val activity = holder.itemView.context as? AppCompatActivity
            if (activity != null) {
                val current = UserUtils.getPetShowStatus(activity)?.current
                // A post counts as "live" only if the current show is open and the post's creation
                // time lies strictly between the show's start and end. Example: for a show running
                // 10:00–12:00, a post made at 11:00 goes to the live detail, while a post made at
                // exactly 10:00 goes to history. A missing status, show or createdAt also goes to
                // history.
                val createdAt = post.createdAt
                // Posts created during the currently open pet show go to the live detail, others to history
                if (current != null && createdAt != null && current.isOpen
                        && current.startAt.time < createdAt.time && current.endAt.time > createdAt.time) {
                    NavigatorUtils.navigateToPetShowPostDetail(activity, post, false, true)
                } else {
                    NavigatorUtils.navigateToPetShowHistoryPostDetail(activity, post, false, true)
                }
            }
        }
    }

    /**
     * Keeps replies one level deep. Replying to a reply (parentCommentId > 0) targets that reply's
     * parent. Example: for reply 42 under comment 7, the call is onReplyClicked(7, username). The
     * value passed is always a comment id, even though the adapter lambda names the parameter
     * userId.
     */
    class BindCommentReplyClickListener(
            private val ownerId: Int?,
            private val post: Post,
            private val holder: CommentsListAdapter.CommentViewHolder,
            private val commentView: View,
            private val comment: Comment
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            if (comment.parentCommentId > 0) {
                holder.onReplyClicked(comment.parentCommentId, comment.username)
            }
            else {
                holder.onReplyClicked(comment.id, comment.username)
            }
        }
    }

    /**
     * The fields are public so that CommentDeleteConfirm and CommentDeleteTask can read them after
     * the dialog returns.
     */
    class BindCommentDeleteClickListener(
            val ownerId: Int?,
            val post: Post,
            val holder: CommentsListAdapter.CommentViewHolder,
            val commentView: View,
            val comment: Comment
    ) : View.OnClickListener {

        /**
         * The delete-intent analytics event is recorded when the dialog opens, before the user
         * decides, so a cancelled dialog still counts.
         */
        override fun onClick(p0: View) {
            val builder = AlertDialogBuilderCustom(commentView.context)
            builder.setTitle(commentView.context.getString(R.string.confirm_delete_comment))

            // Track analytics
            AnalyticsUtils.trackCustomEventToDeleteComment(comment.username)

            // create positive button
            builder.setPositiveButton(commentView.context.getString(R.string.delete),
                    CommentDeleteConfirm(this))

            // create negative button
            builder.setNegativeButton(commentView.context.getString(R.string.cancel),
                    NoOpDialogListener)

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * The positive button runs the deletion through Anko doAsync, with the holder as receiver.
     * This lets the task post back to the main thread through that holder.
     */
    class CommentDeleteConfirm(private val click: BindCommentDeleteClickListener) : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {
            click.holder.doAsync(task = CommentDeleteTask(click))
        }
    }

    /**
     * Runs on a background thread, and the repository calls block until their Response arrives.
     * Two facts choose the endpoint: whether the screen is a pet show, and whether the current
     * owner id equals the post owner's. A null or different owner id uses the "my comment" or
     * PostsRepository path. The post owner uses PetShowRepository.deleteComment or
     * MyPostsRepository.deleteComment. A response that is not successful changes no UI and tracks
     * no event.
     */
    class CommentDeleteTask(private val click: BindCommentDeleteClickListener) : (AnkoAsyncContext<CommentsListAdapter.CommentViewHolder>) -> Unit {
        override fun invoke(context: AnkoAsyncContext<CommentsListAdapter.CommentViewHolder>) {
            val response: Response<Unit>
            if (click.holder.fromPetShow) {
                if (click.ownerId == null || click.ownerId != click.post.posterPetOwnerId) {
                    response = PetShowRepository.deleteMyComment(click.commentView.context,
                            click.comment.petShowPostId,
                            click.comment.id)
                }
                else {
                    response = PetShowRepository.deleteComment(click.commentView.context,
                                    click.comment.petShowPostId,
                                    click.comment.id)
                }
            }
            else {
                if (click.ownerId == null || click.ownerId != click.post.posterPetOwnerId) {
                    response = PostsRepository.deleteComment(click.commentView.context,
                            click.post.posterPetOwnerId,
                            click.post.posterPetId,
                            click.comment.postId,
                            click.comment.id)
                }
                else {
                    response = MyPostsRepository.deleteComment(click.commentView.context,
                            click.post.posterPetId,
                            click.comment.postId,
                            click.comment.id)
                }
            }
            if (response.isSuccessful) {
                // Anko's uiThread runs the block on the main thread only while the holder is still
                // referenced. adapterPosition is read when the block runs, not when the dialog was
                // confirmed.
                context.uiThread {
                    // A reply is reported with isReply true, its own id, and a count of 0. A
                    // top-level comment is reported with a null id and its repliesCount. Example:
                    // deleting a top-level comment that has 3 replies calls onDeleteComment(pos,
                    // false, null, 3).
                    if (click.comment.parentCommentId > 0) {
                        // If parent comment Id > 0 meaning we are deleting a reply
                        click.holder.onDeleteComment(click.holder.adapterPosition,
                                true,
                                click.comment.id,
                                0)
                    }
                    else {
                        click.holder.onDeleteComment(click.holder.adapterPosition,
                                                false,
                                                null,
                                                click.comment.repliesCount)
                    }
                }

                // Track analytics
                AnalyticsUtils.trackCustomEventCommentDeleted(click.comment.username)
            }
        }
    }

    /**
     * A click does nothing but invoke the supplied lambda. updateViewRepliesButton passes a
     * ViewRepliesAction here. The holder, comment and plural id are only stored.
     */
    class ViewRepliesButtonListener(private val holder: CommentsListAdapter.CommentViewHolder,
                           private val comment: Comment,
                           @PluralsRes val pluralResId: Int,
                           private val onClick: () -> Unit)
    : View.OnClickListener {
        override fun onClick(p0: View) {
            onClick.invoke()
        }
    }


    /**
     * This is a (View) -> Unit function rather than an OnClickListener, so bindComment wraps it in
     * a lambda. The pet show branch passes petShowPostId and the fromPetShow flag. The regular
     * branch passes postId and omits the flag.
     */
    class BindCommentLicksClickListener(private val ownerId: Int?,
                            private val post: Post,
                            private val holder: CommentsListAdapter.CommentViewHolder,
                            private val commentView: View,
                            private val comment: Comment) : (View) -> Unit
    {
    override fun invoke(p1: View) {
            if (holder.fromPetShow) {
                NavigatorUtils.navigateToLickers(
                        commentView.context as? AppCompatActivity,
                        post.posterPetOwnerId,
                        post.posterPetId,
                        comment.petShowPostId,
                        comment.id,
                        holder.fromPetShow
                )
            } else {
                NavigatorUtils.navigateToLickers(
                        commentView.context as? AppCompatActivity,
                        post.posterPetOwnerId,
                        post.posterPetId,
                        comment.postId,
                        comment.id
                )
            }
        }
    }


    /**
     * Used for the Cancel button. The AlertDialog dismisses itself on a button click, so no work
     * is needed here.
     */
    object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

}

/**
 * The host supplies these callbacks, and the holders forward to them. When the header occupies
 * position 0, comment rows still call getItem(position) with no offset, so getItem(0) is never
 * bound as a comment. The default commentIdToHighlight of -1 highlights nothing unless a comment
 * has id -1.
 */
class CommentsListAdapter(var onDeleteComment: ((position: Int, isReply: Boolean, replyId: Int?,
                                                 addedRepliesCount: Long) -> Unit),
                          var onViewReplies: ((commentId: Int, replyCount: Int) -> Unit),
                          var onHideReplies: ((commentId: Int, replyCount: Int) -> Unit),
                          var onReplyClicked: ((userId: Int, userName: String) -> Unit),
                          var onLoadMore: ((minId: Int, maxId: Int) -> Unit),
                          var fromPetShow: Boolean,
                          var fromNotifications: Boolean = false,
                          post: Post? = null,
                          var commentIdToHighlight: Int = -1,
                          retry: () -> Unit) :
    NetworkAwarePagedAdapter<Comment>(retry, CommentDiffCallback()) {

    /**
     * The header reads the adapter's post when it binds, so assigning a post rebinds row 0.
     * notifyItemChanged also makes RecyclerView ask for the view type again, and that type depends
     * on the post's title.
     */
    var post: Post? = post
        set(value) {
            field = value
            notifyItemChanged(0)
        }

    /**
     * getItemViewType returns these constants for the header and comment rows, and 0 for the extra
     * row.
     */
    private val TYPE_COMMENT = 1
    private val TYPE_HEADER = 2
    /**
     * The highlight fade length, in milliseconds.
     */
    val COMMENT_HIGHLIGHT_DURATION: Long = 500

    /**
     * Only TYPE_HEADER gets the header layout. Every other type inflates a comment row. Inflating
     * with the parent but attachToRoot false keeps the layout's params without adding the view
     * twice.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.item_comments_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_comment, parent, false)
            CommentViewHolder(view)
        }
    }

    /**
     * The base class binds first. After that, the holder's type alone decides which bind runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is CommentViewHolder) {
            holder.bind(getItem(position))
        } else if (holder is HeaderViewHolder) {
            holder.bind()
        }
    }

    /**
     * The order of the checks matters. The extra-row check comes first, so it wins even at
     * position 0. Example: with itemCount 1 and an extra row, position 0 returns 0 even when the
     * post has a title. A header needs fromNotifications or a non-blank title, so a title of
     * spaces does not make one.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            (hasExtraRow() && position == itemCount - 1) -> 0
            (position == 0 && (fromNotifications || !post?.title.isNullOrBlank())) -> TYPE_HEADER
            else -> TYPE_COMMENT
        }
    }

    /**
     * The Toro container drives this player through initialize, play, pause and release. If
     * mediaUri is still null at initialize, helper stays null, and every player call here becomes
     * a no-op.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), ToroPlayer {
        /**
         * Stays null until initialize runs with a uri. release sets it back to null.
         */
        private var helper: ExoPlayerViewHelper? = null
        var mediaUri: Uri? = null
        /**
         * Gives the helper listeners access to the adapter through the holder.
         */
        val adapter get() = this@CommentsListAdapter

        override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
            Timber.d("Player initialize. helper: $helper mediaUri: $mediaUri")
            // Builds the helper only once per lifetime. While a helper exists, later initialize
            // calls, even with new playback info, do nothing.
            if (helper == null) {
                // currently, it's hardcoded to use a looping MediaSource...
                val videoCache = VideoCache.getInstance()
                // The player loops its media and reads through the shared VideoCache.
                val config = Config.Builder()
                    .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                    .setCache(videoCache)
                    .build()
                val creator = ToroExo.with(itemView.context).getCreator(config)
                mediaUri?.let { uri ->
                    helper = ExoPlayerViewHelper(this, uri, null, creator)
                }
                helper?.initialize(container, playbackInfo)

                // The event listener is attached after initialize and receives this holder and the
                // container.
                helper?.addEventListener(PlayerEventListener(this, container))
            }
        }

        override fun isPlaying(): Boolean {
            // Reports false when no helper exists.
            return helper?.isPlaying ?: false
        }

        override fun getPlayerView(): View {
            return itemView.findViewById<PlayerView>(R.id.video_post)
        }

        override fun pause() {
            helper?.pause()
        }

        override fun wantsToPlay(): Boolean {
            // Wants to play only when more than 70% of the row is visible in its parent. At
            // exactly 0.7 it does not play.
            return ToroUtil.visibleAreaOffset(this, itemView.parent) > 0.7
        }

        override fun play() {
            helper?.play()
        }

        override fun getCurrentPlaybackInfo(): PlaybackInfo {
            // Without a helper, returns a fresh PlaybackInfo.
            return helper?.latestPlaybackInfo ?: PlaybackInfo()
        }

        override fun release() {
            // Clearing the field lets the next initialize build a new helper.
            helper?.release()
            helper = null
        }

        override fun getPlayerOrder(): Int {
            // Playback order follows the adapter position, so the header at 0 comes first.
            return adapterPosition
        }

        /**
         * Does nothing if the layout has no mute button. A null post is treated as having no
         * audio: the volume goes to 0 and the button is hidden. Without a helper, only the icon
         * changes.
         */
        fun setMuted(post: Post?) {
            // Handle mute button
            if (itemView.findViewById<ImageButton>(R.id.btn_mute) != null) {
                if (post?.audio == true) {
                    itemView.findViewById<ImageButton>(R.id.btn_mute).visible()

                    // The stored preference picks volume 0 or 1 and the matching icon.
                    if (UserUtils.isMuted(itemView.context)) {
                        helper?.setVolume(0f)
                        Glide.with(itemView.context).load(R.drawable.ic_sound_mute)
                            .into(itemView.findViewById<ImageButton>(R.id.btn_mute))
                    } else {
                        helper?.setVolume(1f)
                        Glide.with(itemView.context).load(R.drawable.ic_sound)
                            .into(itemView.findViewById<ImageButton>(R.id.btn_mute))
                    }
                } else {
                    helper?.setVolume(0f)
                    itemView.findViewById<ImageButton>(R.id.btn_mute).gone()
                }
            }
        }

        /**
         * Shows a header only for a post that is titled or comes from notifications. In
         * notification mode it binds the author, media, video, zoom, pet show button and tags.
         * Otherwise it hides the media and user blocks, so only the caption remains. Zoomy
         * registration casts the context without a null check, so in notification mode the holder
         * must sit in an AppCompatActivity.
         */
        fun bind() {
            if (post != null && (!post?.title.isNullOrBlank() || fromNotifications)) {
                post?.let { it ->
                    if (fromNotifications) {
                        // Show post image and name
                        ImageUtils.loadAvatar(itemView.context,
                            ImageUtils.getPetAvatarUrl(it.posterPetId),
                            itemView.findViewById<ImageView>(R.id.img_username), false)
                        itemView.findViewById<ImageView>(R.id.img_username).setOnClickListener(ProfileClickListener(it,
                            this))
                        itemView.findViewById<TextView>(R.id.txt_post_username).text = it.posterPetUsername

                        // Sets the same "width:height" ConstraintLayout ratio on the image and the
                        // player so both fill one box. Example: 1080×1350 gives "1080:1350". This
                        // runs only when a large image exists.
                        if (it.image?.large != null) {
                            val imageConstraintLayout = itemView.findViewById<ImageView>(R.id.img_post)
                                .layoutParams as ConstraintLayout.LayoutParams
                            imageConstraintLayout.dimensionRatio = "${it.imageWidth}:${it.imageHeight}" // set ratio on runtime,

                            val videoImageConstraintLayout = itemView.findViewById<PlayerView>(R.id.video_post)
                                .layoutParams as ConstraintLayout.LayoutParams
                            videoImageConstraintLayout.dimensionRatio = "${it.imageWidth}:${it.imageHeight}" // set ratio on runtime
                        }

                        // The loading indicator starts hidden, and only the video branch shows it.
                        itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).gone()

                        // Handle videos
                        if (it.videoUrl != null) {
                            itemView.findViewById<ImageButton>(R.id.btn_mute).visible()
                            itemView.findViewById<ImageView>(R.id.img_video_icon).visible()

                            // Hide the PlayerView and show progressbar
                            itemView.findViewById<PlayerView>(R.id.video_post).invisible()
                            itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).visible()

                            mediaUri = Uri.parse(it.videoUrl)

                            itemView.findViewById<ImageButton>(R.id.btn_mute).setOnClickListener(MuteClickListener(it,
                                this))
                        }

                        // Enables zoom on click.
                        Zoomy.Builder(itemView.context as AppCompatActivity)
                            .target(itemView.findViewById<ConstraintLayout>(R.id.post_media_container))
                            .tapListener(ZoomTapListener(it, this))
                            .doubleTapListener(DoubleTapNoOpListener)
                            .register()

                        // Loads the large image with a thumbnail. It also runs for video posts,
                        // where the image sits under the player.
                        ImageUtils.loadImgPostWithThumb(itemView.context,
                            it.image,
                            itemView.findViewById(R.id.img_post),
                            ImageSize.LARGE,
                            itemView.findViewById(R.id.img_reload_icon_comments))

                        itemView.findViewById<ImageView>(R.id.img_reload_icon_comments).setOnClickListener(
                            ReloadClickListener(it, this))

                        // Show/hide petshow button
                        if (it.category == "petshow") {
                            // The pet show button appears only when the category is exactly
                            // "petshow".
                            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)
                                .setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_petshow))
                            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.visible()
                            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.setOnClickListener(
                                PetshowClickListener(it, this))
                        } else {
                            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.gone()
                        }

                        // Pet tags apply only to posts without video. A null or empty tag list
                        // hides the tag icon. For a video post, this code does not touch the icon.
                        if (it.videoUrl == null) {
                           val petPhotoTags = it.petPhotoTags
                            if (petPhotoTags != null) {
                                if (petPhotoTags.size > 0) {
                                    itemView.findViewById<ImageView>(R.id.img_tag_icon)?.visible()

                                    PetTagsUtil.showPetTags(it,
                                        itemView.findViewById(R.id.frame_layout_tag_pet),
                                        PetTagDeleteListener(petPhotoTags, it, this))
                                } else {
                                    itemView.findViewById<ImageView>(R.id.img_tag_icon)?.gone()
                                }
                            } else {
                                itemView.findViewById<ImageView>(R.id.img_tag_icon)?.gone()
                            }
                        }
                    } else {
                        // Hide post image and name
                        itemView.findViewById<ConstraintLayout>(R.id.post_media_container)?.gone()
                        itemView.findViewById<LinearLayout>(R.id.user_container)?.gone()
                    }

                    // The caption is bound in both modes.
                    bindCaption(it)

                    // The header uses the full-width separator instead of the comment separator.
                    itemView.findViewById<View>(R.id.comment_separator)?.gone()
                    itemView.findViewById<View>(R.id.full_width_separator)?.visible()
                }
            } else {
                itemView.gone()
            }
        }

        /**
         * Reuses a comment-row layout to show the caption as the first entry. The row is stripped
         * of replies, licks, reply and delete. It starts hidden and becomes visible at the end
         * only for a non-blank title.
         */
        private fun bindCaption(post: Post) {
            itemView.findViewById<View>(R.id.post_caption)?.gone()
            post.title?.let { caption ->
                if (!caption.isBlank()) {
                    itemView.findViewById<View>(R.id.post_caption)?.let { commentView ->
                        commentView.findViewById<ProgressBar>(R.id.progress_load_replies)?.gone()
                        commentView.findViewById<LinearLayout>(R.id.linear_licks)?.gone()
                        commentView.findViewById<TextView>(R.id.txt_reply)?.gone()
                        commentView.findViewById<FrameLayout>(R.id.replies_container)?.gone()
                        // INVISIBLE rather than GONE, so the delete button's space is still taken.
                        commentView.findViewById<ImageView>(R.id.img_button_delete)?.invisible()

                        ImageUtils.loadAvatar(itemView.context,
                            ImageUtils.getPetAvatarUrl(post.posterPetId),
                            commentView.findViewById(R.id.image_avatar), false)
                        commentView.findViewById<TextView>(R.id.txt_name).text = post.posterPetUsername

                        // Click listener to avatar and click listener to comment
                        commentView.findViewById<TextView>(R.id.txt_name)
                            .setOnClickListener(CaptionNameClickListener(commentView, caption, this, post))
                        // Renders mentions and hashtags in the caption, using the post's links.
                        MentionsUtil.setTextWithMentionsAndHashTags(commentView.context,
                            commentView.findViewById<TextView>(R.id.txt_comment),
                            caption,
                            links = post.links)

                        commentView.findViewById<ImageView>(R.id.image_avatar)
                            .setOnClickListener(CaptionAvatarClickListener(commentView, caption, this, post))

                        commentView.findViewById<TextView>(R.id.txt_created_at).text =
                            DateTimeUtils.getRelativeTimeText(post.createdAt)
                        itemView.findViewById<View>(R.id.post_caption)?.visible()
                    }
                }
            }
        }
    }

    /**
     * The helper listeners reach the adapter's callbacks and its pet show flag through this
     * holder.
     */
    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The listener classes outside the adapter reach it through the holder.
        val adapter get() = this@CommentsListAdapter
        val fromPetShow get() = this@CommentsListAdapter.fromPetShow
        /**
         * Kept so that rebinding a recycled holder cancels a running fade before it can paint
         * another comment's background.
         */
        private var highlightAnimation: ValueAnimator? = null

        /**
         * The first argument is a comment id, as BindCommentReplyClickListener passes it.
         */
        fun onReplyClicked(commentId: Int, userName: String) = this@CommentsListAdapter.onReplyClicked(commentId, userName)

        fun onDeleteComment(position: Int, isReply: Boolean, replyId: Int?, addedRepliesCount: Long) =
            this@CommentsListAdapter.onDeleteComment(position, isReply, replyId, addedRepliesCount)

        /**
         * Always returns true. A null comment only logs, leaving the previous views in place. A
         * comment matches the highlight when it, or its latest reply, has commentIdToHighlight. A
         * match fades from colorPrimary to lightGray over 500 ms and switches to the full-width
         * separator. Any other comment gets a plain colorPrimary background.
         */
        fun bind(comment: Comment?): Boolean {
            if (comment != null) {
                highlightAnimation?.cancel()
                highlightAnimation = null
                if ((comment.id == commentIdToHighlight)
                    || (comment.latestReply?.id == commentIdToHighlight)) {

                    val highlightColor = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
                    val normalColor = ContextCompat.getColor(itemView.context, R.color.lightGray)

                    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), highlightColor, normalColor)
                    colorAnimation.duration = COMMENT_HIGHLIGHT_DURATION
                    // Looks up the container on each animation frame and applies the interpolated
                    // ARGB value.
                    colorAnimation.addUpdateListener {
                        itemView.findViewById<RelativeLayout>(R.id.comment_container)
                            .setBackgroundColor(it.animatedValue as Int)
                    }
                    colorAnimation.start()
                    highlightAnimation = colorAnimation

                    itemView.findViewById<View>(R.id.comment_separator)?.gone()
                    itemView.findViewById<View>(R.id.full_width_separator)?.visible()

                } else {
                    itemView.findViewById<RelativeLayout>(R.id.comment_container).setBackgroundColor(
                        ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                    itemView.findViewById<View>(R.id.comment_separator)?.visible()
                    itemView.findViewById<View>(R.id.full_width_separator)?.gone()
                }

                // Resets the row before rebuilding it: the spinner is hidden, old reply views are
                // removed, and the replies block and both buttons are hidden.
                itemView.findViewById<ProgressBar>(R.id.progress_load_replies)?.gone()
                bindComment(comment, itemView)
                clearReplies()
                itemView.findViewById<LinearLayout>(R.id.linear_replies).gone()
                itemView.findViewById<TextView>(R.id.txt_view_replies).gone()
                itemView.findViewById<TextView>(R.id.txt_view_more_replies).gone()

                // Zero replies shows nothing. Exactly one reply shows it inline with no button.
                // More than one shows the view-replies button, expanded or collapsed.
                if (comment.repliesCount > 0) {
                    itemView.findViewById<LinearLayout>(R.id.linear_replies).visible()

                    if (comment.repliesCount == 1L) {
                       showLatestReply(comment)
                    } else {
                        itemView.findViewById<TextView>(R.id.txt_view_replies).visible()

                        if (comment.repliesAreVisible) {
                            // Load rest of replies one by one.
                            comment.replies?.let { allReplies ->
                               if (allReplies.size > 1 && allReplies.size < comment.repliesCount) {
                                   // In this case, there is an extra reply that's not loaded yet
                                   itemView.findViewById<TextView>(R.id.txt_view_more_replies).visible()
                                   // The "more" link appears only when more than one reply is
                                   // loaded and fewer than the total. Example: 3 of 5 loaded shows
                                   // it, while 1 of 5 does not.
                                   itemView.findViewById<TextView>(R.id.txt_view_more_replies)
                                       .setOnClickListener(ViewMoreRepliesClickListener(this, comment))
                               }

                                val inflater = LayoutInflater.from(itemView.context)

                                // Sorts comment.replies in place, so the model's list order
                                // changes too.
                                if (allReplies.size > 1) {
                                    allReplies.sortWith(RepliesSortComparator())
                                }

                                // Show all replies
                                allReplies.forEach { reply ->
                                    val replyView = inflater.inflate(R.layout.item_comment_reply, null)
                                    // Each reply is inflated without a parent, so it gets the
                                    // LinearLayout's default params when added.
                                    itemView.findViewById<LinearLayout>(R.id.linear_replies).addView(replyView)
                                    bindComment(reply, replyView)
                                }

                                // Hide separator of last reply
                                itemView.findViewById<LinearLayout>(R.id.linear_replies)
                                    .getChildAt(itemView.findViewById<LinearLayout>(R.id.linear_replies).childCount - 1)
                                    ?.findViewById<View>(R.id.reply_separator)?.gone()

                                // Change view replies button action
                                if (allReplies.size > 1) {
                                    // The button switches to "hide" only when more than one reply
                                    // is loaded. With one or none, its text and listener are not
                                    // set here.
                                    itemView.findViewById<TextView>(R.id.txt_view_replies).text =
                                        itemView.context.getString(R.string.hide_replies)
                                    itemView.findViewById<TextView>(R.id.txt_view_replies)
                                        .setOnClickListener(HideRepliesClickListener(this, comment))
                                }
                            }
                        } else {
                            // The collapsed state shows only the latest reply, and the button
                            // offers the rest.
                            updateViewRepliesButton(comment, R.plurals.view_replies,
                                ViewRepliesAction(this, comment))

                            showLatestReply(comment)
                        }
                    }
                }
            } else {
                Timber.d("null comment")
            }

            return true
        }

        /**
         * Removes every child after linear_replies_actions and keeps that view and anything before
         * it. Example: with the actions at index 0 and 4 children, 3 are removed from index 1. If
         * the actions view is missing, the index is -1, and all children are removed from index 0.
         */
        private fun clearReplies() {
            var firstIndex = (itemView.findViewById<LinearLayout>(R.id.linear_replies)).indexOfChild(
                itemView.findViewById(R.id.linear_replies_actions))
            if (itemView.findViewById<LinearLayout>(R.id.linear_replies).childCount > firstIndex) {
                firstIndex += 1
                itemView.findViewById<LinearLayout>(R.id.linear_replies).removeViews(
                    firstIndex, itemView.findViewById<LinearLayout>(R.id.linear_replies).childCount - firstIndex)
            }
        }

        /**
         * Does nothing without a latestReply. The separator is hidden because this is the only
         * reply shown.
         */
        private fun showLatestReply(comment: Comment) {
            comment.latestReply?.let {
                val replyView =
                    LayoutInflater.from(itemView.context)
                        .inflate(R.layout.item_comment_reply, null)
                replyView.findViewById<View>(R.id.reply_separator)?.gone()
                itemView.findViewById<LinearLayout>(R.id.linear_replies)
                    .addView(replyView)
                bindComment(it, replyView)
            }
        }

        /**
         * Counts the replies other than the latest one already on screen. Example: repliesCount 4
         * gives a plural for 3. A count above Int.MAX_VALUE is capped at Int.MAX_VALUE.
         */
        private fun updateViewRepliesButton(comment: Comment, pluralResId: Int, onClick: () -> Unit) {
            itemView.findViewById<TextView>(R.id.txt_view_replies).let { txtViewReplies ->
                val viewRepliesCount = if (comment.repliesCount <= Int.MAX_VALUE)
                    comment.repliesCount.toInt() - 1 else Int.MAX_VALUE

                txtViewReplies.text =
                    itemView.context.resources.getQuantityString(pluralResId, viewRepliesCount,
                        viewRepliesCount)
                txtViewReplies.setOnClickListener(ViewRepliesButtonListener(this, comment, pluralResId, onClick))
            }
        }

        /**
         * Serves both top-level comments and reply views. It does nothing when the adapter has no
         * post or the current pet has no owner id, leaving the views as they were.
         */
        private fun bindComment(comment: Comment, commentView: View) {
            post?.let { post ->
                UserUtils.getCurrentPet(commentView.context)?.ownerId?.let { currentOwnerId ->
                    val likeClickListener = LikeClickListener(currentOwnerId, post, this, commentView, comment)
                    val unlickClickListener = UnlikeClickListener(currentOwnerId, post, this, commentView, comment)

                    ImageUtils.loadAvatar(commentView.context, ImageUtils.getPetAvatarUrl(comment.commenterPetId),
                        commentView.findViewById(R.id.image_avatar), false)
                    commentView.findViewById<TextView>(R.id.txt_name).text = comment.username

                    // Click listener to avatar and click listener to comment
                    commentView.findViewById<TextView>(R.id.txt_name)
                        .setOnClickListener(BindCommentNameClickListener(currentOwnerId, post,
                            this, commentView, comment))

                    MentionsUtil.setTextWithMentionsAndHashTags(commentView.context,
                        commentView.findViewById<TextView>(R.id.txt_comment), comment.comment,
                        links = comment.links)

                    commentView.findViewById<ImageView>(R.id.image_avatar)
                        .setOnClickListener(BindCommentAvatarClickListener(currentOwnerId, post,
                            this, commentView, comment))

                    commentView.findViewById<TextView>(R.id.txt_created_at).text =
                        DateTimeUtils.getRelativeTimeText(comment.createdAt)

                    // Click listener to lick
                    if (comment.liked) {
                        commentView.findViewById<ImageView>(R.id.img_button_lick)
                            .setImageResource(R.drawable.ic_lick_selected)

                        commentView.findViewById<ImageView>(R.id.img_button_lick)
                            .setOnClickListener {
                                unlickClickListener(it)
                            }
                    } else {
                        commentView.findViewById<ImageView>(R.id.img_button_lick)
                            .setImageResource(R.drawable.ic_lick)

                        commentView.findViewById<ImageView>(R.id.img_button_lick)
                            .setOnClickListener {
                                likeClickListener(it)
                            }
                    }

                    // Show delete button only to the comment owner and the post owner
                    if (comment.commenterUserId == currentOwnerId ||
                        currentOwnerId == post.posterPetOwnerId) {
                        // The delete button is visible when the commenter's user id equals the
                        // current owner id, or when the current owner owns the post.
                        commentView.findViewById<ImageView>(R.id.img_button_delete)
                            .visible()

                        commentView.findViewById<ImageView>(R.id.img_button_delete)
                            .setOnClickListener(BindCommentDeleteClickListener(
                                currentOwnerId, post, this, commentView, comment))
                    } else {
                        commentView.findViewById<ImageView>(R.id.img_button_delete)
                            .gone()
                    }
                    // Zero licks hides the count, one uses the singular string, and higher counts
                    // use NumberFormatter.
                    if (comment.likesCount == 0L) {
                        commentView.findViewById<TextView>(R.id.txt_licks_count).gone()
                    } else if (comment.likesCount == 1L) {
                        commentView.findViewById<TextView>(R.id.txt_licks_count)
                            .visible()
                        commentView.findViewById<TextView>(R.id.txt_licks_count)
                            .text = commentView.context.getString(R.string.one_lick)
                    } else {
                        commentView.findViewById<TextView>(R.id.txt_licks_count)
                            .visible()
                        commentView.findViewById<TextView>(R.id.txt_licks_count)
                            .text = commentView.context.getString(R.string.licks,
                            NumberFormatter.formatCount(comment.likesCount))
                    }

                    // Click listener to licks count
                    val clickLikesListener = BindCommentLicksClickListener(
                        currentOwnerId, post, this, commentView, comment)
                    // The count opens the lickers list only when there is at least one lick.
                    if (comment.likesCount > 0) {
                        commentView.findViewById<TextView>(R.id.txt_licks_count).setOnClickListener {
                            clickLikesListener(it)
                        }
                    }

                    // Show reply button to all comments except on petshow
                    if (!fromPetShow) {
                        // Outside pet shows, reply rows also get a reply button, and it targets
                        // their parent comment.
                        commentView.findViewById<TextView>(R.id.txt_reply).visible()
                        commentView.findViewById<TextView>(R.id.txt_reply).setOnClickListener(
                            BindCommentReplyClickListener(currentOwnerId, post, this, commentView, comment))
                    } else {
                        commentView.findViewById<TextView>(R.id.txt_reply).gone()
                    }
                }
            }
        }
    }
}
