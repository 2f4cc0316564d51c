/*
 * Maps a follow-requests list source to its network state LiveData, so Transformations.switchMap
 * can point observers at each new source the follow-requests factory creates.
 */
package com.dradavia.zoopix.android.view.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSource
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

internal object FollowRequestsNetworkStateSelector : Function<ListDataSource<Follower, FollowersResponse>, LiveData<NetworkState>> {
    override fun apply(source: ListDataSource<Follower, FollowersResponse>): LiveData<NetworkState> = source.networkStateLiveData
}
