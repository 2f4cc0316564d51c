/*
 * Binds an image post into a post row: the shared parts come from the parent class, and this class
 * shows the image view, hides the video controls and loads the large image. The overload that
 * takes a payload handles partial updates: if the first payload item is a Post, only the lick
 * count is refreshed. Otherwise it falls through to a full bind. A double tap on the media
 * container toggles the like at once and notifies the row. The repository call then runs in the
 * background, and the change is undone on the UI thread if the call fails. A single tap shows or
 * hides the pet tag overlay.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ablanco.zoomy.DoubleTapListener
import com.ablanco.zoomy.TapListener
import com.ablanco.zoomy.Zoomy
import com.google.android.exoplayer2.ui.PlayerView
import com.wang.avi.AVLoadingIndicatorView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

open class ImagePostViewHolder(view: View) : PostViewHolder(view) {

    /**
     * The like handlers below call notifyItemChanged(position, post), so that Post comes back as
     * the first payload item. This redraws only the licks, without reloading the image or
     * registering zoom again. Both branches return true.
     */
    open fun bind(
        post: Post,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        menuListener: PostOptionsListener?,
        shareListener: ShareOptionsListener?,
        fromPetShow: Boolean,
        screenName: String,
        showFollowButton: Boolean = true,
        payload: List<Any>?,
        errorListener: (reason: String) -> Unit
    ) = if (payload?.firstOrNull() as? Post != null) {
            // updateLicks gets the Post from the payload, not the post parameter.
            updateLicks(payload?.firstOrNull() as Post, adapter)
            true
        } else {
            bind(
                post,
                adapter,
                menuListener,
                shareListener,
                fromPetShow,
                screenName,
                showFollowButton,
                errorListener
            )
            true
        }


    override fun bind(
        post: Post,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        menuListener: PostOptionsListener?,
        shareListener: ShareOptionsListener?,
        fromPetShow: Boolean,
        screenName: String,
        showFollowButton: Boolean,
        errorListener: (reason: String) -> Unit
    ): Boolean {

        // The parent bind runs first, so the media visibility set below is applied last.
        super.bind(
            post,
            adapter,
            menuListener,
            shareListener,
            fromPetShow,
            screenName,
            showFollowButton,
            errorListener
        )

        // Visibility is set on every bind because RecyclerView reuses item views, so state left by
        // an earlier bind would otherwise remain.
        itemView.findViewById<ImageView>(R.id.img_post).visible()
        itemView.findViewById<PlayerView>(R.id.video_post).gone()
        itemView.findViewById<ImageButton>(R.id.btn_mute).gone()
        itemView.findViewById<ImageView>(R.id.img_video_icon).gone()
        itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_loading_video).gone()

        // Loads at ImageSize.LARGE. The reload icon's click handler below repeats this same call.
        ImageUtils.loadImgPostWithThumb(
            itemView.context,
            post.image,
            itemView.findViewById<ImageView>(R.id.img_post),
            ImageSize.LARGE,
            itemView.findViewById<ImageView>(R.id.img_reload_icon)
        )

        // Zoom is only set up when the media container exists
        itemView.findViewById<ConstraintLayout>(R.id.post_media_container)?.let { constraintLayout ->
            val activity = itemView.context as AppCompatActivity
            // The cast throws if the item view's context is not an AppCompatActivity.
            val builder = Zoomy.Builder(activity).target(itemView.findViewById<ConstraintLayout>(R.id.post_media_container))
                .doubleTapListener(object : DoubleTapListener {
                    override fun onDoubleTap(v: View) {
                        // The current liked flag picks the direction. For example, liked=false
                        // with licksCount=4 becomes true with 5, and goes back to false with 4 if
                        // the request fails.
                        if (!post.liked) {
                            post.liked = true
                            post.licksCount++
                            val position = adapterPosition
                            // The position is read before the background call and reused for the
                            // revert, so the revert notifies the index the holder had when tapped.
                            adapter.notifyItemChanged(position, post)

                            // The repository call runs off the main thread, and uiThread moves the
                            // result back so the Post change and adapter notification happen on
                            // the main thread.
                            this@ImagePostViewHolder.doAsync {
                                val response = PostsRepository.like(itemView.context,
                                    post.posterPetOwnerId, post.posterPetId, post.id)
                                uiThread {
                                    if (!response.isSuccessful) {
                                        // Revert
                                        post.liked = false
                                        post.licksCount--
                                        adapter.notifyItemChanged(position, post)
                                    } else {
                                        // Analytics are recorded only after the server reports
                                        // success.
                                        AnalyticsUtils.trackCustomEventToDoLick(
                                            post.posterPetOwnerId,
                                            post.posterPetId, post.id)
                                    }
                                }
                            }
                        } else {
                            // This mirrors the like path: for example, 5 licks drop to 4 at once
                            // and return to 5 if the unlike request fails.
                            post.liked = false
                            post.licksCount--
                            val position = adapterPosition
                            adapter.notifyItemChanged(position, post)

                            this@ImagePostViewHolder.doAsync {
                                val response = PostsRepository.unlike(itemView.context,
                                    post.posterPetOwnerId, post.posterPetId, post.id)
                                uiThread {
                                    if (!response.isSuccessful) {
                                        // Revert
                                        post.liked = true
                                        post.licksCount++
                                        adapter.notifyItemChanged(position, post)
                                    } else {
                                        AnalyticsUtils.trackCustomEventToDoUnlick(
                                            post.posterPetOwnerId,
                                            post.posterPetId, post.id, null, false)
                                    }
                                }
                            }
                        }
                    }
                })
                .tapListener(object : TapListener {
                    override fun onTap(v: View) {
                        // The toggle runs only when the post has pet tags. The null-safe lookup
                        // skips layouts that have no tag frame.
                        if (!post.petPhotoTags.isNullOrEmpty()) {
                            itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.let {
                                // A VISIBLE frame becomes GONE. Any other state, INVISIBLE
                                // included, becomes VISIBLE.
                                it.visibility = if (itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                            }
                        }
                    }
                })

            // This registration happens on every full bind, with listeners that capture this
            // bind's post and adapter.
            builder.register()
        }

        // Each bind replaces the listener, so a retry loads the image of the post that is bound
        // now.
        itemView.findViewById<ImageView>(R.id.img_reload_icon).setOnClickListener {
            ImageUtils.loadImgPostWithThumb(
                itemView.context,
                post.image,
                itemView.findViewById<ImageView>(R.id.img_post),
                ImageSize.LARGE, itemView.findViewById<ImageView>(R.id.img_reload_icon)
            )
        }

        return true
    }
}
