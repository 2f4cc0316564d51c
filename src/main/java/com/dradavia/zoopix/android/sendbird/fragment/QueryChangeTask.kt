package com.dradavia.zoopix.android.sendbird.fragment

import com.dradavia.zoopix.android.util.AnalyticsUtils
import java.util.TimerTask
import org.jetbrains.anko.runOnUiThread
import timber.log.Timber

/**
 * Delayed task that refreshes the Channel list on the UI thread when the search query changed
 * @param listener the query listener that scheduled this task
 * @param newQuery the new search query
 */
class QueryChangeTask(
    private val listener: FragmentQueryListener,
    private val newQuery: String?
): TimerTask() {
    /**
     * This runs on the Timer's background thread, so all fragment access is moved to the UI
     * thread.
     */
    override fun run() {
        try {
            // With no context the fragment is detached, and the task does nothing.
            listener.fragment.context?.runOnUiThread {
                Timber.d(">>> refresh on onQueryTextChange")
                // The query is compared again on the UI thread, so a query already applied by a
                // submit is not refreshed twice.
                if (listener.fragment.view != null && newQuery != listener.fragment.lastQuery) {
                    listener.fragment.lastQuery = newQuery
                    newQuery?.let { AnalyticsUtils.trackCustomSearchChatEvent(it) }
                    listener.fragment.refresh(newQuery)
                }
            }
        }
        catch (ex: Exception) {
            Timber.e(ex, ex.message.toString())
        }
    }
}
