/*
 * Builds the paged find-friends list for the current pet and exposes its loading state and engaged
 * flag. One data source factory asks the repository for each page, and the paged list, network
 * state and engaged flag all derive from that factory's current data source. Invalidating or
 * retrying acts on whichever source the factory holds at that moment.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.network.api.response.FindFriendsPetsResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class FindFriendsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var petsLiveData: LiveData<PagedList<Pet>>
    var networkStateLiveData: LiveData<NetworkState>? = null
    var isEngagedLiveData: LiveData<Boolean>? = null
    private var factory: ListDataSourceFactory<Pet, FindFriendsPetsResponse>? = null

    init {
        // Each page holds 30 items. Placeholders are off, so the list holds only loaded items. The
        // next page loads once the user is within 15 items of the end.
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
        // Returns null when no current pet is stored, so no repository request is made.
        factory = ListDataSourceFactory(getApplication(), apiCall = { page: Int, limit: Int, pagination: Pagination? ->
            UserUtils.getCurrentPet(getApplication())?.let { currentPet ->
                MyPetsRepository.getFindFriends(application, currentPet.id, page, limit, pagination)
            }
        })
        factory?.let { factory ->
            networkStateLiveData = Transformations.switchMap(factory.dataSourceLiveData, FindFriendsNetworkStateSelector)
            isEngagedLiveData = Transformations.switchMap(this.factory!!.dataSourceLiveData, FindFriendsEngagedSelector)
        }
        petsLiveData = LivePagedListBuilder(factory!! as DataSource.Factory<Int, Pet>, config).build()
    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // Runs on a background thread. It does nothing if no source exists yet or the source has
        // no retry action.
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
