/*
 * Builds the paged list of follow requests for the current pet and exposes the network state of
 * its loading. The init block sets the page config, then the factory, then calls
 * observeFollowRequests, which needs both to be set. The exposed paged list and network state both
 * follow the factory's current data source, so retry and invalidateDataSource act on whichever
 * source is current.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class FollowRequestsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private var pagedConfig: PagedList.Config
    var followRequestsLiveData: LiveData<PagedList<Follower>> = MutableLiveData<PagedList<Follower>>()

    var networkStateLiveData: LiveData<NetworkState>? = null

    private var followRequestsFactory: ListDataSourceFactory<Follower, FollowersResponse>? = null

    init {
        pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        // When no current pet is stored, the call returns null and no repository request is made.
        followRequestsFactory = ListDataSourceFactory(getApplication(), apiCall = { page: Int, limit: Int, pagination: Pagination? ->
            UserUtils.getCurrentPet(getApplication())?.let { currentPet ->
                MyPetsRepository.getFollowRequests(getApplication(), currentPet.id, page, limit, pagination)
            }
        })

        followRequestsFactory?.let {
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData, FollowRequestsNetworkStateSelector)

            // Runs after the assignment above, so networkStateLiveData ends up as the switchMap
            // built with ObservedFollowRequestsNetworkStateSelector.
            observeFollowRequests()
        }
    }

    private fun observeFollowRequests() {
        followRequestsFactory?.let {
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData, ObservedFollowRequestsNetworkStateSelector)
            // Replaces the initial MutableLiveData, which holds no value, with the live paged
            // list.
            followRequestsLiveData = LivePagedListBuilder(it as DataSource.Factory<Int, Follower>, pagedConfig).build()
        }
    }

    fun retry() {
        // Runs on a background thread. It does nothing if no source exists yet or the source has
        // no retry action.
        doAsync {
            followRequestsFactory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }

    fun invalidateDataSource() {
        followRequestsFactory?.dataSourceLiveData?.value?.invalidate()
    }
}
