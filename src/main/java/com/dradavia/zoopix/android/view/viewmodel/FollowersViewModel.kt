/*
 * Supplies a paged list of followers or followed accounts for a pet, drawn from one of four
 * repository queries. Each load method installs a new data source factory, and observeFollowers
 * then rebuilds both exposed LiveData objects from it, so the UI must subscribe after calling a
 * load method. Retry and invalidateDataSource act on whichever data source the latest factory
 * produced.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.PetsRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

class FollowersViewModel(private val application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * Null until a load method runs, and each load call replaces it, so retry and invalidation
     * only reach the most recent query.
     */
    private var followersFactory: ListDataSourceFactory<Follower, FollowersResponse>? = null
    /**
     * Starts as an empty holder that never emits; observeFollowers assigns a new instance, so
     * observers of an earlier value receive no later results.
     */
    var followersLiveData: LiveData<PagedList<Follower>> = MutableLiveData()
    /**
     * Null until the first load, then it mirrors the network state of the current factory's data
     * source.
     */
    var networkStateLiveData: LiveData<NetworkState>? = null

    private var pagedConfig: PagedList.Config

    init {
        // Requests 30 items per page and fetches the next page once the user is within 15 items of
        // the loaded end; with placeholders off, the list grows only as pages arrive.
        pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
    }

    fun loadMyFollowers(petId: Int) {
        // The factory passes page, page size and paging metadata into this lambda, which forwards
        // them with the pet id to the repository.
        followersFactory = ListDataSourceFactory(application) { page, pageSize, pageMetaInfo ->
            MyPetsRepository.getMyFollowers(application, petId, page, pageSize, pageMetaInfo)
        }
        observeFollowers()
    }

    /**
     * By default this asks for accepted follows without hiding own entries and with no search or
     * chat filter.
     */
    fun loadMyFollowing(
        petId: Int,
        hideOwn: Boolean = false,
        followingStatus: String = "FOLLOW_ACCEPTED",
        searchTerm: String? = null,
        chatEnabled: Boolean? = null
    ) {
        followersFactory = ListDataSourceFactory(application) { page, pageSize, pageMetaInfo ->
            MyPetsRepository.getMyFollowing(
                application, petId, page, pageSize, pageMetaInfo,
                hideOwn, followingStatus, searchTerm, chatEnabled
            )
        }
        observeFollowers()
    }

    fun loadFollowers(userId: Int, petId: Int) {
        followersFactory = ListDataSourceFactory(application) { page, pageSize, pageMetaInfo ->
            PetsRepository.getFollowers(application, userId, petId, page, pageSize, pageMetaInfo)
        }
        observeFollowers()
    }

    fun loadFollowing(userId: Int, petId: Int) {
        followersFactory = ListDataSourceFactory(application) { page, pageSize, pageMetaInfo ->
            PetsRepository.getFollowing(application, userId, petId, page, pageSize, pageMetaInfo)
        }
        observeFollowers()
    }

    private fun observeFollowers() {
        followersFactory?.let { factory ->
            networkStateLiveData = Transformations.switchMap(factory.dataSourceLiveData) { it.networkStateLiveData }
            // This must come after the factory is set, because the builder takes the factory as
            // its DataSource.Factory.
            followersLiveData = LivePagedListBuilder(factory, pagedConfig).build()
        }
    }

    fun retry() {
        // Does nothing if no load has run, no data source exists yet, or that source holds no
        // retry action.
        followersFactory?.dataSourceLiveData?.value?.retry?.invoke()
    }

    fun invalidateDataSource() {
        // Invalidating makes the paged list ask the factory for a fresh data source, which reloads
        // the list.
        followersFactory?.dataSourceLiveData?.value?.invalidate()
    }

}
