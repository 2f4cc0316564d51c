/*
 * Pages through pets to befriend that the repository finds through Facebook for the current pet.
 * The factory wraps that repository call, a LiveData paged-list builder produces the PagedList,
 * and a switchMap exposes the network state of the current data source. Invalidate forces a reload
 * through the factory, while retry hands the source's retry callback to a background thread.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

import org.jetbrains.anko.doAsync

class FindFriendsFacebookViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * These stay null until init runs, and their setters may swap them out afterwards.
     */
    private var petsLiveData: LiveData<PagedList<Pet>>? = null
    private var networkStateLiveData: LiveData<NetworkState>? = null
    private var factory: ListDataSourceFactory<Pet, PetsResponse>? = null

    /**
     * Pages of 30 are loaded, and the next page is fetched with 15 items still unseen. No
     * placeholders are shown, so only loaded items count toward the size.
     */
    init {
        // Initialize config and factory of paged list builder
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
        factory = ListDataSourceFactory(
            application = application,
            apiCall = { page, pageSize, initialPagination ->
                val pet = UserUtils.getCurrentPet(getApplication())
                pet?.let {
                    MyPetsRepository.getFindFacebookFriends(
                        application,
                        petId = pet.id,
                        offset = page,
                        limit = pageSize,
                        pagination = initialPagination
                    )
                }
            }
        )
        factory?.let {
            // The network state is only wired up when the factory offers source LiveData;
            // otherwise it remains null.
            it.dataSourceLiveData?.let { dataSourceLiveData ->
                networkStateLiveData = Transformations.switchMap(dataSourceLiveData) { dataSource ->
                    return@switchMap dataSource.networkStateLiveData
                }
            }
            petsLiveData = LivePagedListBuilder<Int, Pet>(it, config).build()
        }
    }

    fun getPetsLiveData(): LiveData<PagedList<Pet>>? {
        return petsLiveData
    }

    /**
     * Replacing the reference does not carry existing observers over to the new LiveData.
     */
    fun setPetsLiveData(petsLiveData: LiveData<PagedList<Pet>>?) {
        this.petsLiveData = petsLiveData
    }

    fun getNetworkStateLiveData(): LiveData<NetworkState>? {
        return networkStateLiveData
    }

    fun setNetworkStateLiveData(networkStateLiveData: LiveData<NetworkState>?) {
        this.networkStateLiveData = networkStateLiveData
    }


    /**
     * A new source is then created through the factory, and the network state switches to it.
     */
    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // doAsync keeps the retry off the main thread. It does nothing if the source or its retry
        // is absent.
        doAsync { factory?.dataSourceLiveData?.value?.retry?.invoke() }
    }
}
