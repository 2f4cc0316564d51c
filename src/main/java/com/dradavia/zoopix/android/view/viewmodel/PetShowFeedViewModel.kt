/*
 * Backs a pet-show feed of paged posts, optionally narrowed by pet type, and a separate list of
 * current standings. Each loadPetShowPostsByPetType call replaces the factory, postsLiveData and
 * networkStateLiveData with new instances. Observers of the old LiveData therefore see no later
 * changes. Standings are fetched on a background thread and posted to their own LiveData.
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
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class PetShowFeedViewModel(app: Application) : AndroidViewModel(app), LifecycleObserver {
    lateinit var postsLiveData: LiveData<PagedList<Post>>
    var networkStateLiveData: LiveData<NetworkState>? = null

    var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    var selectedCategory: SearchCategory2? = null

    val pagedConfig: PagedList.Config

    var currentStandingsLiveData = MutableLiveData<List<PetShowWinner>>()

    init {
        // Kept as a field so every rebuild of the feed reuses the same 30-item pages and 15-item
        // prefetch.
        pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        // Must come after pagedConfig is assigned, since the load builds the paged list with it.
        loadPetShowPostsByPetType()
    }

    fun loadPetShowPostsByPetType(petType: String? = null) {
        //New factory and DataSource instances
        factory = ListDataSourceFactory(getApplication<Application>()) { page, perPage, pagination ->
            PetShowRepository.getFeed(getApplication<Application>(), petType, page, perPage, pagination)
        }

        factory?.apply {
            networkStateLiveData = Transformations.switchMap(
                dataSourceLiveData
            ) { it.networkStateLiveData }

            postsLiveData = LivePagedListBuilder(factory!!, pagedConfig).build()
        }
    }

    fun loadCurrentStandings() {
        doAsync {
            val response =
                PetShowRepository.getCurrentStandings(getApplication())
            // A null or failed response leaves earlier standings untouched; postValue is needed
            // off the main thread.
            if (response != null && response.isSuccessful) {
                currentStandingsLiveData.postValue(response.body()?.data)
            }
        }
    }

    fun invalidateDataSource() {
        // Only the latest factory's source is invalidated, so reloading keeps the pet type last
        // passed in.
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // Runs the current source's retry callback in the background, if one is set.
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
