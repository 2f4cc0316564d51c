package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import java.util.Timer
import timber.log.Timber

/**
 * Listener for searches made for Channels
 * When a query is changed, make sure that Channels containing this query are displayed in the
 * Channel list
 * @param fragment the Group Channel List Fragment for which this Handler was set
 */
class FragmentQueryListener(val fragment: GroupChannelListFragment): SearchView.OnQueryTextListener {
    /**
     * This is the debounce in milliseconds. Typing "ab" quickly refreshes once, 400 ms after the
     * "b", and the task for "a" is cancelled.
     */
    private var DELAY: Long = 400

    private var timer = Timer()

    /**
     * When an user submits a search query, refresh the Channel list with the query
     * Also, adds the button that lets the user reset the search action anytime
     * @param query the query
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        Timber.d(">>> refresh on onQueryTextSubmit")
        // A submit refreshes at once. A debounced task still pending is not cancelled, but it
        // skips because lastQuery already matches.
        if (query != this.fragment.lastQuery) {
            this.fragment.lastQuery = query
            query?.let { AnalyticsUtils.trackCustomSearchChatEvent(it) }
            this.fragment.refresh(query)
        }

        var cancelIcon = this.fragment.requireView().findViewById<SearchView?>(R.id.search_text_view)?.findViewById<ImageView>(R.id.search_close_btn)
        // The close button lets the user clear the search, so it is enabled and shown after every
        // submit or change.
        if (cancelIcon is ImageView) { cancelIcon.isEnabled = true }
        cancelIcon?.visible()

        return true
    }

    /**
     * Schedule a refresh of the Channel list with the new query after a short delay,
     * restarting the delay on every change
     * @param newQuery the changed query
     */
    override fun onQueryTextChange(newQuery: String?): Boolean {
        // A cancelled java.util.Timer cannot schedule again, so a new one is created on every
        // change.
        timer.cancel()
        timer = Timer()
        timer.schedule(QueryChangeTask(this, newQuery), DELAY)

        var cancelIcon = this.fragment.requireView().findViewById<SearchView?>(R.id.search_text_view)?.findViewById<ImageView>(R.id.search_close_btn)

        if (cancelIcon is ImageView) { cancelIcon.isEnabled = true }
        cancelIcon?.visible()

        return true
    }
}
