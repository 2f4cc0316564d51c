/*
 * Supplies a paged list of one pet's chat friends, optionally filtered by a search term, together
 * with the network state of its page loads. loadChatFriends wraps a repository call in a new data
 * source factory, and observeFriends replaces both LiveData fields, so observers attached before a
 * load keep watching the old ones. retry and invalidateDataSource act on the factory's current
 * data source and do nothing before the first load.
 */
package com.dradavia.zoopix.android.sendbird

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.network.api.response.ChatFriendsResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

class ChatFriendsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    private var friendsFactory: ListDataSourceFactory<ChatFriend, ChatFriendsResponse>? = null

    var networkStateLiveData: LiveData<NetworkState>? = null
    var chatFriendsLiveData: LiveData<PagedList<ChatFriend>> = MutableLiveData()
    /**
     * Pages hold 30 items, and the next page is fetched once the list is read within 15 items of
     * its end.
     */
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .setPrefetchDistance(15)
        .build()

    fun loadChatFriends(petId: Int, searchTerm: String? = null) {
        friendsFactory = ListDataSourceFactory(getApplication<Application>(), apiCall = { limit, offset, pagination ->
            MyPetsRepository.getChatFriends(getApplication<Application>(), petId, limit, offset, pagination, searchTerm)
        })
        observeFriends()
    }

    private fun observeFriends() {
        friendsFactory?.let {
            // switchMap follows whichever data source the factory currently holds, so state from a
            // replaced source stops reaching observers.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) { it.networkStateLiveData }
            chatFriendsLiveData = LivePagedListBuilder(it, pagedConfig).build()
        }
    }

    fun retry() {
        this.friendsFactory?.dataSourceLiveData?.value?.retry?.invoke()
    }

    fun invalidateDataSource() {
        this.friendsFactory?.dataSourceLiveData?.value?.invalidate()
    }
}
