/*
 * Shows the paging network state on the pet show feed. Each state goes to the grid adapter first
 * and to the list adapter last, if there is one. The full-screen panel (a spinner, or an error
 * page with a reload button) replaces the swipe container only while no posts are loaded. Once
 * posts exist, LOADING and ERROR change only what the adapters get, and the current screen stays
 * as it is.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

internal class NetworkStateObserver<T>(val fragment: PetShowFeedFragment) : Observer<NetworkState> {
    override fun onChanged(state: NetworkState?) {
        fragment.gridViewAdapter.setNetworkState(state)
        when (state) {
            // The null-or-empty check keeps a failed next-page load from hiding posts that are
            // already on screen.
            NetworkState.LOADING -> if (fragment.viewModel.postsLiveData.value == null || fragment.viewModel.postsLiveData.value!!.isEmpty()) {
                fragment.requireView().findViewById<View>(R.id.network_error)?.visible()
                fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.gone()
                fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.visible()
                fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.gone()
            }
            NetworkState.ERROR -> if (fragment.viewModel.postsLiveData.value == null || fragment.viewModel.postsLiveData.value!!.isEmpty()) {
                fragment.requireView().findViewById<View>(R.id.network_error)?.visible()
                fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.visible()
                fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.gone()
                fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.gone()

                // The listener is set again on each ERROR and replaces the previous one. Reload
                // goes through the fragment's refresh().
                fragment.requireView().findViewById<View>(R.id.network_error)?.findViewById<TextView>(R.id.btn_reload_page)?.setOnClickListener {
                    fragment.refresh()
                }
            }
            else -> {
                fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.visible()
                fragment.requireView().findViewById<View>(R.id.network_error)?.gone()
            }
        }
        // The list adapter is nullable and is skipped when absent.
        fragment.listViewAdapter?.let {
            it.setNetworkState(state)
        }
    }
}
