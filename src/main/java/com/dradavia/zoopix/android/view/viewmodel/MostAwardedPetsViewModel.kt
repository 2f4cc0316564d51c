/*
 * Exposes the most awarded pets as a paged list, backed by a ListDataSourceFactory that loads
 * pages through PetShowRepository.getMostAwarded. The init block creates the factory first. It
 * then maps the factory's current data source to its network state and builds the paged LiveData
 * from the same factory. invalidateDataSource forces a fresh data source and a reload. retry
 * reruns a failed load on a background thread.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.MostAwarded
import com.dradavia.zoopix.android.network.api.response.MostAwardedResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class MostAwardedPetsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    lateinit var mostAwardedPetsLiveData: LiveData<PagedList<MostAwarded>>
    private var factory: ListDataSourceFactory<MostAwarded, MostAwardedResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null

    init {

        // Pages hold 30 items, and loading ahead starts 15 items before the loaded end;
        // placeholders are off, so the list grows only as pages arrive.
        val config = PagedList.Config.Builder()
                .setPageSize(30)
                .setEnablePlaceholders(false)
                .setPrefetchDistance(15)
                .build()

        // The positional arguments are an excepted pet id of 0, pagination off, the initial column
        // key off, normal order, the loader, and 30 items per page.
        factory = ListDataSourceFactory(application,
                0,
                false,
                false,
                false,
                { fromPage, limit, pagination ->
                    PetShowRepository.getMostAwarded(application, fromPage, limit, pagination)
                },
                30)

        factory?.let {
            // switchMap re-subscribes to each newly created data source, so state keeps flowing
            // after an invalidation.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) {
                it.networkStateLiveData
            }
        }

        // Because factory was just assigned, this block always runs, and the lateinit property is
        // therefore set before any reader sees it.
        factory?.let {
            mostAwardedPetsLiveData = LivePagedListBuilder(it, config).build()
        }
    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.let {
                it()
            }
        }
    }
}
