/*
 * Drives the main search screen with a paged post search that uses a null term, plus category and
 * zootivity lists. The init block builds the one factory, the paged list and the network state,
 * then starts both list loads in the background. invalidateDataSource and retry act on the
 * factory's current data source.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

import org.jetbrains.anko.doAsync

class SearchViewModel(application: Application): AndroidViewModel(application), LifecycleObserver {
    var postsLiveData: LiveData<PagedList<Post>>
    private var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null
    var categoriesLiveData = MutableLiveData<List<SearchCategory2>>()
    var zootivitiesLiveData = MutableLiveData<List<SearchCategory2>>()

    init {
        // PagedList Config
        val pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        // This class never replaces the factory, so postsLiveData and networkStateLiveData keep
        // the same objects for the view model's lifetime.
        factory = ListDataSourceFactory(application) { mapBounds, afterDate, pagination ->
            SearchRepository.searchPosts(application, null, mapBounds, afterDate, pagination)
        }

        factory?.let {
            // switchMap re-targets the network state to each new data source created after an
            // invalidation.
            networkStateLiveData = Transformations.switchMap(factory?.dataSourceLiveData!!) {
                it.networkStateLiveData
            }
        }

        postsLiveData = LivePagedListBuilder(factory!!, pagedConfig)
            .build()

        loadCategories(application)
        loadZootivities(application)
    }

    fun loadCategories(context: Context) {
        doAsync {
            val response = SearchRepository.getSearchCategories(context)

            // A failed or null response leaves the previous value untouched. postValue is needed
            // because this block runs off the main thread.
            if (response?.isSuccessful == true) {
                categoriesLiveData.postValue(response.body()?.data)
            }
        }
    }

    fun loadZootivities(context: Context) {
        doAsync {
            val response = SearchRepository.getZootivities(context)

            if (response?.isSuccessful == true) {
                // Missing data skips both the preference write and the post; otherwise preferences
                // are saved before observers are notified.
                response.body()?.data?.let {
                    PreferenceUtils.setZootivities(it)
                    zootivitiesLiveData.postValue(it)
                }
            }
        }
    }

    /**
     * A no-op until the factory has created its first data source.
     */
    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        doAsync {
            // Nothing happens when the data source holds no retry action.
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
