/*
 * Invalidates the fragment's post data source through the menu listener, so the posts reload after
 * a user is blocked.
 */
package com.dradavia.zoopix.android.view.fragment.search

internal class PostBlockedRefresh(private val listener: PostOptionsMenuListener) : () -> Unit {
    override operator fun invoke() {
        listener.fragment.viewModel.invalidateDataSource()
    }
}
