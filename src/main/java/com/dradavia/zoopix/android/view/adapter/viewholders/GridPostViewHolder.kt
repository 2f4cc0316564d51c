/*
 * Binds one post into a square cell of a three-column grid. It loads the post's small image, sizes
 * the cell from the display width, and shows or hides the video and category badges. A click hides
 * the keyboard and acts according to the adapter's PostDetailType. In Feed mode, a supplied
 * onItemClick takes over: it reports the position and prefetches the post. Otherwise the click
 * opens the matching detail screen.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.getDisplayWidth
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import org.jetbrains.anko.doAsync
import kotlin.math.roundToInt

class GridPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * postDetailType picks what a click does, and fromSearch reaches the fetch and the Feed
     * navigation. A null post binds nothing, leaving the recycled cell as it was.
     */
    fun bind(
        post: Post?,
        postDetailType: GridPostListAdapter.PostDetailType = GridPostListAdapter.PostDetailType.Feed,
        fromSearch: Boolean,
        onItemClick: ((position: Int) -> Unit)? = null,
    ) {
        post?.let { _post ->
            ImageUtils.loadImgPostWithThumb(
                itemView.context,
                _post.image,
                itemView.findViewById<ImageView>(R.id.image_grid_post),
                imageSize = ImageSize.SMALL,
                reloadView = itemView.findViewById<ImageView>(R.id.img_reload_icon)
            )
            // Three grid cells per row, kept square
            val width = itemView.context.getDisplayWidth()
            // Height is the display width divided by three and rounded, so a width of 1080 gives
            // 360. Changing layoutParams in place does not trigger a layout pass, so the next
            // line's requestLayout is what applies the new height.
            itemView.findViewById<RelativeLayout>(R.id.grid_post_container).layoutParams.height = (width / 3).roundToInt()
            itemView.findViewById<RelativeLayout>(R.id.grid_post_container).requestLayout()
            // Tapping the reload icon repeats the same image load with identical arguments.
            itemView.findViewById<ImageView>(R.id.img_reload_icon).setOnClickListener {
                ImageUtils.loadImgPostWithThumb(
                    itemView.context,
                    _post.image,
                    itemView.findViewById<ImageView>(R.id.image_grid_post),
                    imageSize = ImageSize.SMALL,
                    reloadView = itemView.findViewById<ImageView>(R.id.img_reload_icon)
                )
            }
            itemView.setOnClickListener {
                (itemView.context as? AppCompatActivity)?.let { it.hideKeyboard() }
                // Every detail branch casts the context to AppCompatActivity, so the cell must
                // live in one.
                when (postDetailType) {
                    GridPostListAdapter.PostDetailType.Feed -> {
                        onItemClick?.let {
                            // adapterPosition is read at click time. It gives the holder's current
                            // position, or RecyclerView.NO_POSITION (-1) while updates are
                            // pending.
                            it(adapterPosition)
                            // Fetches the post on a background thread and discards the result. The
                            // request is tagged "search" only when fromSearch is true.
                            val deepLinkJob = doAsync {
                                PostsRepository.getPost(
                                    itemView.context,
                                    _post.posterPetOwnerId,
                                    _post.posterPetId,
                                    _post.id,
                                    if (fromSearch) "search" else null
                                )
                            }
                            // doAsync returns a Future, so this check holds and the click ends
                            // here. With onItemClick set, the post detail screen is not opened.
                            if (deepLinkJob != null) {
                                return@setOnClickListener
                            }
                        }
                        // Reached only when onItemClick is null.
                        NavigatorUtils.navigateToPostDetail(
                            itemView.context as AppCompatActivity,
                            _post,
                            fromSearch
                        )
                    }
                    // Both pet show modes ignore onItemClick and fromSearch.
                    GridPostListAdapter.PostDetailType.PetShow -> {
                        NavigatorUtils.navigateToPetShowPostDetail(
                            itemView.context as AppCompatActivity,
                            _post
                        )
                    }
                    GridPostListAdapter.PostDetailType.PetShowHistory -> {
                        NavigatorUtils.navigateToPetShowHistoryPostDetail(
                            itemView.context as AppCompatActivity,
                            _post
                        )
                    }
                }
            }

            // The badge is shown for any non-null videoUrl and hidden otherwise. Setting both
            // states keeps a recycled cell from showing a stale badge.
            if (_post.videoUrl != null) {
                itemView.findViewById<ImageView>(R.id.img_video_icon).visible()
            } else {
                itemView.findViewById<ImageView>(R.id.img_video_icon).gone()
            }

            // "needsLove" and "zoopermart" each get their own small circle drawable. Any other
            // value, or null, hides the icon, so a recycled cell never keeps an earlier post's
            // badge.
            if (_post.category != null) {
                when (_post.category) {
                    "needsLove" -> {
                        itemView.findViewById<ImageView>(R.id.img_category_icon).apply {
                            AppCompatResources.getDrawable(
                                itemView.context,
                                R.drawable.ic_needslove_circle_small
                            ).let { setImageDrawable(it) }
                            visible()
                        }
                    }
                    "zoopermart" -> {
                        itemView.findViewById<ImageView>(R.id.img_category_icon).apply {
                            AppCompatResources.getDrawable(
                                itemView.context,
                                R.drawable.ic_zoopermarket_circle_small
                            ).let { setImageDrawable(it) }
                            visible()
                        }
                    }
                    else -> itemView.findViewById<ImageView>(R.id.img_category_icon).gone()
                }
            } else {
                itemView.findViewById<ImageView>(R.id.img_category_icon).gone()
            }

        }
    }

}
