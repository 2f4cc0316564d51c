/*
 * Shows a paged list of posts from past pet shows. Each row is the shared image or video post
 * layout plus a strip with the post's award, ranking, vote count, age and an options button.
 * getItemViewType picks image or video by whether the post has a video URL, and
 * onCreateItemViewHolder builds the matching holder from one layout. onBindViewHolder hands the
 * post and the adapter's listeners to that holder, which runs its base bind first and then
 * bindPetShowInfo, so the show strip is drawn over whatever the base bind set. Video holders are
 * also passed to addObserver after each bind.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.AwardType
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.view.adapter.diff.PostDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.ImagePostViewHolder
import com.dradavia.zoopix.android.view.adapter.viewholders.VideoPostViewHolder

/**
 * menuListener, shareListener, fromPetShow, screenName and errorListener are passed unchanged to
 * every holder bind. retry goes to the base adapter together with a PostDiffCallback.
 */
class PetShowHistoryPostListAdapter(
    var menuListener: PostOptionsListener?,
    var shareListener: ShareOptionsListener? = null,
    var fromPetShow: Boolean,
    retry: () -> Unit,
    var screenName: String,
    var errorListener: (String) -> Unit
) : NetworkAwarePagedAdapter<Post>(retry, PostDiffCallback()) {

    /**
     * View-type ids for post rows. The value 0 is kept for the extra last row that getItemViewType
     * reports while hasExtraRow() is true.
     */
    private val TYPE_IMAGE_POST = 1
    private val TYPE_VIDEO_POST = 2

    /**
     * Both types inflate the same row layout and differ only in the holder class. Any type other
     * than TYPE_IMAGE_POST, 0 included, falls to the video holder here.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_IMAGE_POST -> PetShowHistoryImagePostViewHolder(inflater.inflate(R.layout.item_petshow_history_post, parent, false))
            else -> PetShowHistoryVideoPostViewHolder(inflater.inflate(R.layout.item_petshow_history_post, parent, false))
        }
    }

    /**
     * The base bind runs first, then the post at this position is bound. A null item leaves the
     * row as the base bind left it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        if (holder is PetShowHistoryVideoPostViewHolder) {
            getItem(position)?.let {
                // true is passed as showFollowButton and null as the payload list, so every bind
                // from this adapter is a full one.
                holder.bind(
                    it,
                    this,
                    menuListener,
                    shareListener,
                    fromPetShow,
                    canPlayVideos,
                    screenName,
                    true,
                    null,
                    errorListener
                )
                // Runs after every bind of a video row; image rows are never passed to
                // addObserver.
                addObserver(holder)
            }
        } else if (holder is PetShowHistoryImagePostViewHolder) {
            getItem(position)?.let {
                holder.bind(
                    it,
                    this,
                    menuListener,
                    shareListener,
                    fromPetShow,
                    screenName,
                    true,
                    errorListener
                )

            }
        }
    }

    /**
     * Example: with hasExtraRow() true and 21 rows, position 20 gives 0 and positions 0 to 19 take
     * a type from their post. A null post counts as an image post.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasExtraRow() && position == itemCount - 1) {
            return 0
        }

        val feed = getItem(position)
        return if (feed?.videoUrl != null) {
            TYPE_VIDEO_POST
        } else {
            TYPE_IMAGE_POST
        }
    }

    /**
     * Called by both holders after their base bind. Every award view is hidden first, so a
     * recycled row whose previous post had an award does not keep it; they are shown again only
     * when post.award is set.
     */
    fun bindPetShowInfo(post: Post, itemView: View?) {

        itemView?.let {
            it.findViewById<ImageView>(R.id.img_award).gone()
            it.findViewById<TextView>(R.id.txt_place).gone()
            it.findViewById<TextView>(R.id.txt_ranking).gone()

            post.award?.let {
                itemView.findViewById<ImageView>(R.id.img_award).visible()
                itemView.findViewById<TextView>(R.id.txt_place).visible()
                itemView.findViewById<TextView>(R.id.txt_ranking).visible()

                // The ranking text is filled from post.ranking whenever an award is present,
                // whatever its type.
                itemView.findViewById<TextView>(R.id.txt_ranking).text =
                    itemView.context.getString(R.string.ranking, post.ranking)

                when (it) {
                    AwardType.Gold -> {
                        itemView.findViewById<ImageView>(R.id.img_award)
                            .setImageResource(R.drawable.ic_trophy_awards_gold)
                        itemView.findViewById<TextView>(R.id.txt_place)
                            .text = itemView.context.getString(R.string.first_place)
                    }
                    AwardType.Silver -> {
                        itemView.findViewById<ImageView>(R.id.img_award)
                            .setImageResource(R.drawable.ic_trophy_awards_silver)
                        itemView.findViewById<TextView>(R.id.txt_place)
                            .text = itemView.context.getString(R.string.second_place)
                    }
                    AwardType.Bronze -> {
                        itemView.findViewById<ImageView>(R.id.img_award)
                            .setImageResource(R.drawable.ic_trophy_awards_bronze)
                        itemView.findViewById<TextView>(R.id.txt_place)
                            .text = itemView.context.getString(R.string.third_place)
                    }
                    // Top10 uses a ribbon rather than a trophy, together with the top-pet label.
                    AwardType.Top10 -> {
                        itemView.findViewById<ImageView>(R.id.img_award)
                            .setImageResource(R.drawable.ic_toppet_ribbon_blue)
                        itemView.findViewById<TextView>(R.id.txt_place)
                            .text = itemView.context.getString(R.string.top_pet)
                    }
                    else -> {
                    }
                }
            }

            // Made visible up front because a recycled row may have been hidden by a zero-vote
            // post.
            itemView.findViewById<TextView>(R.id.txt_vote_count).visible()
            // votes is a Long while getQuantityString takes an Int, so larger counts are clamped:
            // 3,000,000,000 votes is shown and pluralised as 2,147,483,647. Zero hides the count;
            // every other value, negatives included, is converted with toInt.
            if (post.votes > Int.MAX_VALUE) {
                itemView.findViewById<TextView>(R.id.txt_vote_count).text =
                    itemView.context.resources.getQuantityString(
                        R.plurals.vote,
                        Int.MAX_VALUE,
                        Int.MAX_VALUE
                    )
            } else if (post.votes == 0L) {
                itemView.findViewById<TextView>(R.id.txt_vote_count).gone()
            } else {
                itemView.findViewById<TextView>(R.id.txt_vote_count).text =
                    itemView.context.resources.getQuantityString(
                        R.plurals.vote,
                        post.votes.toInt(),
                        post.votes.toInt()
                    )
            }

            itemView.findViewById<TextView>(R.id.txt_post_date).text = DateTimeUtils.getRelativeTimeText(post.createdAt)

            // The handler captures this post, so each rebind replaces it with the new row's post.
            // With a null menuListener the click does nothing.
            itemView.findViewById<TextView>(R.id.txt_petshow_post_options).setOnClickListener {
                menuListener?.onPostOptionsMenuClick(it, post)
            }
        }
    }

    /**
     * Adds the show strip to the standard video post row. The payload argument is dropped and null
     * is passed to the base bind. true is returned whatever the base bind returned.
     */
    inner class PetShowHistoryVideoPostViewHolder(view: View) : VideoPostViewHolder(view) {
        override fun bind(
            post: Post,
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
            menuListener: PostOptionsListener?,
            shareListener: ShareOptionsListener?,
            fromPetShow: Boolean,
            canPlayVideos: Boolean,
            screenName: String,
            showFollowButton: Boolean,
            payload: List<Any>?,
            errorListener: (String) -> Unit
        ): Boolean {
            super.bind(
                post,
                adapter,
                menuListener,
                shareListener,
                fromPetShow,
                canPlayVideos,
                screenName,
                showFollowButton,
                null,
                errorListener
            )
            bindPetShowInfo(post, itemView)
            return true
        }
    }

    /**
     * Same as the video holder for image rows: the base bind runs first, with errorListener passed
     * by name, then the show strip is drawn. It always returns true.
     */
    inner class PetShowHistoryImagePostViewHolder(view: View) : ImagePostViewHolder(view) {
        override fun bind(
            post: Post,
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
            menuListener: PostOptionsListener?,
            shareListener: ShareOptionsListener?,
            fromPetShow: Boolean,
            screenName: String,
            showFollowButton: Boolean,
            errorListener: (String) -> Unit
        ): Boolean {
            super.bind(post, adapter, menuListener, shareListener, fromPetShow, screenName, showFollowButton, errorListener = errorListener)
            bindPetShowInfo(post, itemView)
            return true
        }
    }
}
