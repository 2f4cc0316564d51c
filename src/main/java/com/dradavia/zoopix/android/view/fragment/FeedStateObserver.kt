/*
 * Mirrors the feed's network state onto the fragment's full-page views while the post list has
 * nothing to show, and always passes the state on to the feed adapter. Loading swaps the list and
 * empty-feed views for the error container with only its progress bar shown. An error shows that
 * container with its message area and a reload button; tapping the button brings the spinner back
 * and calls the fragment's refresh. When posts are already loaded, only the adapter sees the
 * state.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.NestedScrollToroContainer
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

class FeedStateObserver(val fragment: FeedFollowingFragment) : Observer<NetworkState> {
    override fun onChanged(state: NetworkState?) {
        when (state) {
            NetworkState.LOADING -> {
                // isEmpty() != false holds both for an empty list and when the LiveData has no
                // value yet, so a first load with no data also gets the full-page spinner.
                if (fragment.feedViewModel.postsLiveData.value?.isEmpty() != false) {
                    fragment.requireView().findViewById<View>(R.id.network_error)?.visible()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.gone()
                    fragment.requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.gone()
                    fragment.requireView().findViewById<LinearLayout>(R.id.empty_feed)?.gone()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.visible()
                }
            }
            NetworkState.ERROR -> {
                if (fragment.feedViewModel.postsLiveData.value?.isEmpty() != false) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.empty_feed)?.gone()
                    fragment.requireView().findViewById<NestedScrollToroContainer>(R.id.list_posts)?.gone()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.visible()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.visible()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.gone()
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<TextView>(R.id.btn_reload_page)?.visible()
                    // The listener is set again on each error; it shows the spinner before calling
                    // refresh so the page is not blank while the next load starts.
                    fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<TextView>(R.id.btn_reload_page)?.setOnClickListener {
                        fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.visible()
                        fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.gone()
                        fragment.refresh()
                    }
                }
            }
            else -> {}
        }

        // Runs for every state, including null and the states ignored above, and is skipped when
        // the fragment has no adapter.
        fragment.feedViewAdapter?.networkState = state
    }
}
