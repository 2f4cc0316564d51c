/*
 * Reuses the post feed adapter for category search results and changes only how video rows decide
 * to play. The overridden factory hook returns a holder that asks to play only when videos are
 * allowed and more than 70% of the row is on screen.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.VideoPostViewHolder
import im.ene.toro.ToroUtil

class SearchByCategoryPostListAdapter(
    menuListener: PostOptionsListener?,
    shareListener: ShareOptionsListener?,
    screenName: String,
    retry: () -> Unit,
    errorListener: (String) -> Unit
) :
    PostListAdapter(
        menuListener,
        shareListener,
        retry,
        screenName,
        errorListener = errorListener
    ) {

    override fun getVideoPostViewHolder(view: View): CategoryVideoPostViewHolder {
        return CategoryVideoPostViewHolder(view)
    }

    inner class CategoryVideoPostViewHolder(view: View) : VideoPostViewHolder(view) {
        override fun wantsToPlay(): Boolean {
            // The comparison is strict. Example: an offset of 0.75 allows play, while exactly 0.70
            // does not, and when canPlayVideos is false the row never asks to play.
            val minVisibleAreaAllowed = 0.70
            if (canPlayVideos && ToroUtil.visibleAreaOffset(
                    this,
                    itemView.parent
                ) > minVisibleAreaAllowed ) {
                return true
            }

            return false
        }
    }
}
