package com.dradavia.zoopix.android.sendbird.fragment

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import org.jetbrains.anko.runOnUiThread

internal class GroupChannelListScrollListener(private val fragment: GroupChannelListFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            fragment.mChannelListAdapter?.let { adapter ->
                // Load more channels once the last item is visible
                if (fragment.mLayoutManager?.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    // The fetch error e is ignored here. The callback only stops a running
                    // swipe-refresh spinner.
                    fragment.mChannelCollection?.fetch { e ->
                        if (fragment.mSwipeRefresh?.isRefreshing == true) {
                            // The view change is posted to the UI thread rather than assuming the
                            // callback runs there.
                            fragment.context?.runOnUiThread {
                                fragment.mSwipeRefresh?.isRefreshing = false
                            }
                        }
                    }
                }
            }
        }
        // Starting a drag drops search focus and hides the keyboard so it does not cover the list.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // requireView throws if the fragment has no view.
            fragment.requireView().findViewById<SearchView>(R.id.search_text_view)?.clearFocus()
            fragment.activity?.let {
                it.hideKeyboard()
            }
        }
    }
}
