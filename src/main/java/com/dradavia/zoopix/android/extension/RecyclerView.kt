package com.dradavia.zoopix.android.extension

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Extension method to allow to smooth scroll to any static item, for a very long on the recycler view.
 * The first item will be jumped quickly to a position near the requested item, then smooth scroll until the item
 * will be shown
 */
fun RecyclerView.betterSmoothScrollToPosition(targetItem: Int) {
    this.layoutManager?.let {
        if (it is LinearLayoutManager) {
            val layoutManager: LinearLayoutManager = it
            val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
            val itemDiff = firstItemPosition - targetItem
            // Jump to 10 items short of the target on the side being scrolled from, so the smooth
            // scroll covers at most about 10 items. Example: first visible 100, target 20 gives a
            // jump to 30.
            val jumpItem = when {
                itemDiff > 10 -> {
                    targetItem + 10
                }
                itemDiff < -10 -> {
                    targetItem - 10
                }
                else -> {
                    firstItemPosition
                }
            }

            if (jumpItem != firstItemPosition) {
                layoutManager.scrollToPosition(jumpItem)
            }
            // Posted so the smooth scroll starts after the jump has been laid out.
            this.post {
                this.smoothScrollToPosition(targetItem)
            }
        } else {
            this.smoothScrollToPosition(targetItem)
        }
    }
}
