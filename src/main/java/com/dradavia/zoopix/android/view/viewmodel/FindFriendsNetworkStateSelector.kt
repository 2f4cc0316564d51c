/*
 * Maps a find-friends list source to its network state LiveData, used with
 * Transformations.switchMap so observers keep following the state of whichever source the factory
 * currently holds.
 */
package com.dradavia.zoopix.android.view.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.network.api.response.FindFriendsPetsResponse
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSource
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

internal object FindFriendsNetworkStateSelector : Function<ListDataSource<Pet, FindFriendsPetsResponse>, LiveData<NetworkState>> {
    override fun apply(source: ListDataSource<Pet, FindFriendsPetsResponse>): LiveData<NetworkState> = source.networkStateLiveData
}
