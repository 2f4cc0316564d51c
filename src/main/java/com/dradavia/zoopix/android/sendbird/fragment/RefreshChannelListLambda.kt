package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Method to be called when a refresh action performed on the Channel List ends
 * If so, disable the refresh animation
 *
 * @param swipeRefreshLayout the layout to refresh the Channel List
 */
internal class RefreshChannelListLambda(private val swipeRefreshLayout: SwipeRefreshLayout): (Context) -> Unit {
    /**
     * Disable the refresh indicator
     *
     * @param context the context for which the refresh action is being called
     */
    override fun invoke(context: Context) {
        // Only the spinner is stopped. The context passed in plays no part.
        swipeRefreshLayout.isRefreshing = false
    }

}
