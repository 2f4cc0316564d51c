/*
 * Picks out a find-friends list source's engaged flag, so a view model can use
 * Transformations.switchMap to follow that flag as each new source replaces the last.
 */
package com.dradavia.zoopix.android.view.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.network.api.response.FindFriendsPetsResponse
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSource

internal object FindFriendsEngagedSelector : Function<ListDataSource<Pet, FindFriendsPetsResponse>, LiveData<Boolean>> {
    override fun apply(source: ListDataSource<Pet, FindFriendsPetsResponse>): LiveData<Boolean> = source.isEngagedLiveData
}
