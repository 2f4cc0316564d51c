/*
 * Maps a follow-requests list source to its network state LiveData. observeFollowRequests in
 * FollowRequestsViewModel uses it with Transformations.switchMap so the exposed state tracks each
 * new source.
 */
package com.dradavia.zoopix.android.view.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSource
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

internal object ObservedFollowRequestsNetworkStateSelector : Function<ListDataSource<Follower, FollowersResponse>, LiveData<NetworkState>> {
    override fun apply(source: ListDataSource<Follower, FollowersResponse>): LiveData<NetworkState> = source.networkStateLiveData
}
