/*
 * Serves paged pet lists for a search screen from one of three repository queries: search history,
 * a search term or a username. Each load method swaps in a new data source factory that wraps its
 * query, and observePets then rebuilds both exposed LiveData objects from it. Observers must
 * re-read petsLiveData and networkStateLiveData after every load. Invalidation and retry act on
 * the data source that the current factory last produced.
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
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class SearchPetsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    private var factory: ListDataSourceFactory<Pet, PetsResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null
    /**
     * Unset until a load method runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var petsLiveData: LiveData<PagedList<Pet>>
    /**
     * Last query loaded; history sets it to "", so a later loadPetsByUsername("") counts as
     * unchanged and does not reload.
     */
    var queryPet: String? = null
    /**
     * Loads 30 items per page and fetches the next page when 15 unseen items remain, with no null
     * placeholders for unloaded rows.
     */
    private val pagedConfig: PagedList.Config = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false).setPrefetchDistance(15).build()

    fun loadPetsHistory() {
        queryPet = ""
        factory = ListDataSourceFactory(application = getApplication<Application>(), apiCall = { page, pageSize, pagination ->
            SearchRepository.searchPetsHistory(getApplication(), page, pageSize, pagination)
        })

        observePets()
    }

    fun loadPets(searchTerm: String) {
        // Reload only when the search term has changed
        if (searchTerm != queryPet) {
            queryPet = searchTerm
            factory = ListDataSourceFactory(application = getApplication<Application>(), apiCall = { page, pageSize, pagination ->
                SearchRepository.searchPets(getApplication(), searchTerm, page, pageSize, pagination)
            })

            observePets()
        }
    }

    fun loadPetsByUsername(searchTerm: String = "") {
        // loadPets uses the same queryPet check, so loadPets("cat") followed by
        // loadPetsByUsername("cat") keeps the term search.
        if (searchTerm != queryPet) {
            queryPet = searchTerm
            factory = ListDataSourceFactory(application = getApplication<Application>(), apiCall = { page, pageSize, pagination ->
                SearchRepository.searchPetsByUsername(getApplication(), searchTerm, page, pageSize, pagination)
            })

            observePets()
        }
    }

    fun clearPetsHistory() {
        doAsync {
            // Invalidation runs only from the repository callback, so the list is rebuilt when the
            // repository signals completion.
            SearchRepository.clearPetsHistory(getApplication<Application>()) {
                invalidateDataSource()
            }
        }
    }

    fun invalidateDataSource() {
        // Invalidating makes the paged LiveData request a fresh data source from the factory;
        // before any load this does nothing.
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    private fun observePets() {
        factory?.let {
            // switchMap follows each new data source the factory publishes, so network state still
            // updates after invalidation.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) { dataSource -> dataSource.networkStateLiveData }
            petsLiveData = LivePagedListBuilder<Int, Pet>(it, pagedConfig).build()
        }
    }

    fun retry() {
        // retry is a nullable function and is run off the main thread; nothing happens when no
        // data source or retry exists.
        doAsync { factory?.dataSourceLiveData?.value?.retry?.invoke() }
    }
}
