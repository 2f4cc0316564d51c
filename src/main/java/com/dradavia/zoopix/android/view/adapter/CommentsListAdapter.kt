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

/**
 *
 * Helper class for [CommentsListAdapter]
 *
 */
object CommentsListAdapterHelper {

    class HeaderProfileClick(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            val activity = holder.itemView.context as? AppCompatActivity
            NavigatorUtils.navigateToProfile(activity, post)
        }
    }

    class HeaderMuteClick(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            UserUtils.toggleMuted(holder.itemView.context)
            holder.setMuted(post)
        }
    }

    class HeaderTapListener(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : TapListener {
        override fun onTap(view: View) {
            // Only video posts with audio toggle mute. The muted flag is global in UserUtils, so
            // the holder is refreshed right after.
            if (post.videoUrl != null && post.audio)
            {
                UserUtils.toggleMuted(holder.itemView.context)
                holder.setMuted(post)
            }

            // Pet tags
            if (post.petPhotoTags?.isNotEmpty() == true) {
                // Toggles the pet tag overlay. INVISIBLE counts as hidden and becomes VISIBLE. If
                // the frame is absent, nothing changes.
                holder.itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.apply {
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

    class HeaderImageClick(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            ImageUtils.loadImgPostWithThumb(holder.itemView.context,
                    post.image, holder.itemView.findViewById(R.id.img_post), ImageSize.LARGE,
                    holder.itemView.findViewById(R.id.img_reload_icon_comments))
        }
    }

    class HeaderPetShowClick(
            private val post: Post,
            private val holder: CommentsListAdapter.HeaderViewHolder
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            val activity = holder.itemView.context as? AppCompatActivity
            // The click does nothing when the context is not an AppCompatActivity.
            if (activity != null) {
                val current = UserUtils.getPetShowStatus(activity)?.current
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

    class CommentReplyClick(
            private val ownerId: Int?,
            private val post: Post,
            private val holder: CommentsListAdapter.CommentViewHolder,
            private val commentView: View,
            private val comment: Comment
    ) : View.OnClickListener {

        override fun onClick(p0: View) {
            // Replies always attach to a top-level comment. Replying to a reply targets its
            // parent, so threads stay one level deep. A parentCommentId of 0 or less counts as
            // top-level.
            if (comment.parentCommentId > 0) {
                holder.onReplyClicked(comment.parentCommentId, comment.username)
            }
            else {
                holder.onReplyClicked(comment.id, comment.username)
            }
        }
    }

    class CommentDeleteClick(
            val ownerId: Int?,
            val post: Post,
            val holder: CommentsListAdapter.CommentViewHolder,
            val commentView: View,
            val comment: Comment
    ) : View.OnClickListener {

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

    class CommentDeleteConfirm(private val click: CommentDeleteClick) : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {
            // Hands the delete to a background task with the holder as the Anko receiver.
            click.holder.doAsync(task = CommentDeleteTask(click))
        }
    }

    /**
     * Runs off the main thread. Each branch picks the delete call by two facts: whether the
     * comment belongs to a pet show post, and whether the current owner id matches the post's
     * poster owner. A null ownerId is treated as not the poster.
     */
    class CommentDeleteTask(private val click: CommentDeleteClick) : (AnkoAsyncContext<CommentsListAdapter.CommentViewHolder>) -> Unit {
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
            // A failed response ends the task quietly: no row is removed and no deletion event is
            // tracked.
            if (response.isSuccessful) {
                // Anko holds the holder weakly, so this block is skipped if the holder has been
                // collected. The analytics call below does not wait for it and runs on the
                // background thread.
                context.uiThread {
                    // A reply is removed by its own id with 0 replies. A top-level comment passes
                    // its repliesCount along so the caller can account for the replies under it.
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

    class ViewRepliesClick(private val holder: CommentsListAdapter.CommentViewHolder,
                           private val comment: Comment,
                           @PluralsRes val pluralResId: Int,
                           private val onClick: () -> Unit)
    : View.OnClickListener {
        override fun onClick(p0: View) {
            onClick.invoke()
        }
    }


    class ShowLickersAction(private val ownerId: Int?,
                            private val post: Post,
                            private val holder: CommentsListAdapter.CommentViewHolder,
                            private val commentView: View,
                            private val comment: Comment) : (View) -> Unit
    {
    override fun invoke(p1: View) {
            // Pet show comments pass petShowPostId and the pet show flag. Regular comments pass
            // postId.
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
     * Cancel needs no action because the dialog dismisses itself on any button.
     */
    object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

}
