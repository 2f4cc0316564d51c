/*
 * Exposes the current pet's followings as a paged list, plus the network state of whichever data
 * source is current. The init block first builds a ListDataSourceFactory whose loader calls
 * MyPetsRepository.getFollowings. It then derives networkStateLiveData and petsLiveData from that
 * factory, so the factory must be set before either is built. invalidateDataSource and retry act
 * only on the latest data source the factory has published, and do nothing before one exists.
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

class ManageFriendsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var petsLiveData: LiveData<PagedList<Pet>>
    private var factory: ListDataSourceFactory<Pet, PetsResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null

    init {

        // With 30 items per page and a prefetch distance of 15, the next page is requested once
        // the user scrolls within 15 items of the loaded end.
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        factory = ListDataSourceFactory(
            application,
            petUpdateExceptedPetId = 0,
            usePagination = false,
            usePaginationInitColumnKey = false,
            reverseOrder = false,
            loadDataFun = { fromPage, limit, pagination ->
                MyPetsRepository.getFollowings(
                    application,
                    UserUtils.getCurrentPet(getApplication<Application>())!!.id,
                    fromPage,
                    limit,
                    pagination
                )
            },
            itemsPerPage = 30
        )

        factory?.let {
            // switchMap follows each new data source the factory creates, so observers keep
            // getting state after an invalidation replaces the source.
            networkStateLiveData = Transformations.switchMap(
                it.dataSourceLiveData!!
            ) {
                it.networkStateLiveData
            }
        }

        petsLiveData = LivePagedListBuilder<Int, Pet>(factory!!, config).build()
    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    /**
     * The retry callback runs on a background thread and is skipped when the source has none
     * pending.
     */
    fun retry() {
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.let {
                it()
            }
        }
    }
}
