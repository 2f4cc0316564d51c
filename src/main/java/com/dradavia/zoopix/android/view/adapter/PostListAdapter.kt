/*
 * Drives a paged RecyclerView feed of posts in which each row is one of three kinds: an image
 * post, a video post, or a share banner shown where the item is null. getItemViewType picks the
 * kind and onCreateItemViewHolder inflates the matching holder. Both onBindViewHolder overloads
 * route through bind, which hands the adapter's listeners and settings to the holder and registers
 * video holders as players. onViewRecycled clears per-post views before a row is reused. All
 * banner holders share two adapter fields, so that successive banners alternate.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.share
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Avatar
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ExpandableTextView
import com.dradavia.zoopix.android.view.adapter.diff.PostDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.ImagePostViewHolder
import com.dradavia.zoopix.android.view.adapter.viewholders.PostViewHolder
import com.dradavia.zoopix.android.view.adapter.viewholders.VideoPostViewHolder
import im.ene.toro.ToroPlayer

@Suppress("MemberVisibilityCanBePrivate")
open class PostListAdapter(
    var menuListener: PostOptionsListener?,
    var shareListener: ShareOptionsListener?,
    retry: () -> Unit,
    var screenName: String,
    var showFollowButton: Boolean = true,
    var errorListener: (String) -> Unit
) :
    NetworkAwarePagedAdapter<Post>(retry, PostDiffCallback()) {

    /**
     * View-type codes returned by getItemViewType; the extra row uses 0, so these must stay
     * distinct from 0 and from each other.
     */
    private val TYPE_IMAGE_POST = 1
    private val TYPE_VIDEO_POST = 2
    private val TYPE_BANNER = 3

    /**
     * Banner state shared by every BannerViewHolder of this adapter: isShareApp holds which banner
     * was shown last and previousBannerPosition the adapter position of the last banner bound,
     * starting at true and 0.
     */
    var isShareApp = true
    var previousBannerPosition = 0

    override fun onCreateItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any type other than image or banner, video included, falls through to
        // getVideoPostViewHolder, so a subclass can swap in its own video holder without touching
        // this method.
        val postViewHolder = when (viewType) {
            TYPE_IMAGE_POST -> ImagePostViewHolder(
                inflater.inflate(
                    R.layout.item_post,
                    parent,
                    false
                )
            )
            TYPE_BANNER -> BannerViewHolder(
                inflater.inflate(
                    R.layout.item_feed_share_banner,
                    parent,
                    false
                )
            )
            else -> getVideoPostViewHolder(
                inflater.inflate(
                    R.layout.item_post,
                    parent,
                    false
                )
            )
        }

        return postViewHolder
    }

    /**
     * Open hook; SearchByCategoryPostListAdapter overrides it to return a holder with its own play
     * rule.
     */
    open fun getVideoPostViewHolder(view: View): VideoPostViewHolder {
        return VideoPostViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        bind(holder, position)
    }

    /**
     * The payload list goes on to the holder's bind, while the other overload passes null, so a
     * holder can tell a partial update from a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payload: List<Any>) {
        super.onBindViewHolder(holder, position)

        bind(holder, position, payload)
    }

    private fun bind(holder: RecyclerView.ViewHolder, position: Int, payload: List<Any>? = null) {
        when (holder) {
            is VideoPostViewHolder -> {
                // A null item from getItem leaves the holder unbound.
                getItem(position)?.let {
                    holder.bind(
                        post = it,
                        adapter = this,
                        menuListener = menuListener,
                        shareListener = shareListener,
                        fromPetShow = false,
                        canPlayVideos = canPlayVideos,
                        screenName = screenName,
                        showFollowButton = showFollowButton,
                        payload = payload,
                        errorListener = errorListener
                    )

                    // This runs on every bind, so the same holder can reach addObserver many
                    // times; the cast requires VideoPostViewHolder to be a ToroPlayer.
                    addObserver(holder as ToroPlayer)
                }
            }
            is ImagePostViewHolder -> {
                getItem(position)?.let {
                    holder.bind(
                        post = it,
                        adapter = this,
                        menuListener = menuListener,
                        shareListener = shareListener,
                        fromPetShow = false,
                        screenName = screenName,
                        showFollowButton = showFollowButton,
                        payload = payload,
                        errorListener = errorListener
                    )
                }
            }
            is BannerViewHolder -> {
                // Banners take no item data; what they show depends only on the shared banner
                // state and the current pet.
                holder.bind()
            }
        }
    }

    /**
     * Returns the view type for the item at the given position.
     * The extra row returns 0 and null items are placeholders shown as a share banner.
     * @return Int constant
     */
    override fun getItemViewType(position: Int): Int {
        // The extra-row check must come first because that position has no item. Example: with an
        // extra row and itemCount 21, position 20 returns 0, a null item at position 7 returns
        // TYPE_BANNER, and a post with a videoUrl returns TYPE_VIDEO_POST.
        return if (hasExtraRow() && position == itemCount - 1) {
            0
        } else if (getItem(position) == null) {
            TYPE_BANNER
        } else {
            val post = getItem(position)

            if (post?.videoUrl != null) TYPE_VIDEO_POST else TYPE_IMAGE_POST
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Only post holders are reset. Clearing image, title, comment, icon and like views and
        // zeroing the media heights keeps a reused row from showing the previous post before its
        // next bind. Each lookup uses ?., so a view missing from the layout is skipped.
        if (holder is PostViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.img_post)?.setImageDrawable(null)
            holder.itemView.findViewById<ImageView>(R.id.img_post)?.layoutParams?.height = 0
            holder.itemView.findViewById<PlayerView>(R.id.video_post)?.layoutParams?.height = 0
            holder.itemView.findViewById<ExpandableTextView>(R.id.txt_post_title)?.text = null
            holder.itemView.findViewById<ExpandableTextView>(R.id.txt_post_title)?.gone()
            holder.itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text)?.text = null
            holder.itemView.findViewById<LinearLayout>(R.id.first_comment_container)?.gone()
            holder.itemView.findViewById<TextView>(R.id.txt_button_more_comments)?.gone()
            holder.itemView.findViewById<ImageView>(R.id.img_video_icon)?.gone()
            holder.itemView.findViewById<TextView>(R.id.txt_likes_count)?.gone()
        }
    }

    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            val context = itemView.context

            val pet = UserUtils.getCurrentPet(context)

            // Alternate between the share-app and share-profile banners
            if (adapterPosition != previousBannerPosition) {
                isShareApp = !isShareApp
            }

            if (isShareApp) {
                previousBannerPosition = adapterPosition

                itemView.findViewById<View>(R.id.banner_share_profile)?.gone()
                itemView.findViewById<View>(R.id.banner_share_app)?.visible()

                itemView.findViewById<View>(R.id.banner_share_app)?.setOnClickListener {
                    // The share happens only when a current pet exists; with none the click does
                    // nothing.
                    pet?.let {
                        itemView.context.share(
                            "https://app.example", AnalyticsUtils.ShareSource.SourceBanner,
                            AnalyticsUtils.ShareType.ShareApp, pet.id, pet.username
                        )
                    }
                }
            } else {
                previousBannerPosition = adapterPosition

                itemView.findViewById<View>(R.id.banner_share_app)?.gone()
                itemView.findViewById<View>(R.id.banner_share_profile)?.visible()

                val petName: String? = null
                // This is null when there is no current pet.
                val petAvatar: Avatar? = pet?.avatar

                ImageUtils.loadAvatarWithThumb(
                    context, petAvatar,
                    itemView.findViewById(R.id.img_pet_avatar_banner),
                    R.drawable.ic_avatardarkgrey
                )

                itemView.findViewById<TextView>(R.id.hey_pet).text =
                    context.resources.getString(R.string.share_banner_greeting, pet?.name ?: petName)

                // Profile sharing goes to shareListener; if it is null the click is ignored.
                itemView.findViewById<View>(R.id.banner_share_profile)?.setOnClickListener {
                    shareListener?.onShareMyProfile(AnalyticsUtils.ShareSource.SourceBanner)
                }
            }
        }
    }
}
