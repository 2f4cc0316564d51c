/*
 * Serves a paged list of posts for one hashtag. load replaces the factory and rebuilds both
 * LiveData objects each time it is called, so observers must re-read them afterwards. Invalidation
 * and retry reach the data source that the current factory produced last.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class SearchPostsByHashtagViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    /**
     * Null until load runs.
     */
    var postsLiveData: LiveData<PagedList<Post>>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null

    fun load(hashtag: String) {
        // Same settings as the pet search: 30 per page, prefetch when 15 remain, no placeholders.
        val pagedConfig = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false).setPrefetchDistance(15).build()

        // Unlike the pet search, nothing checks for an unchanged hashtag, so every call discards
        // the loaded pages.
        factory = ListDataSourceFactory(application = getApplication(), apiCall = { page, pageSize, pagination ->
            SearchRepository.searchByHashtag(getApplication<Application>(), hashtag, page, pageSize, "search", pagination)
        })
        factory?.let {
            // switchMap tracks whichever data source is current, so state continues after
            // invalidation.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) { dataSource -> dataSource.networkStateLiveData }
            postsLiveData = LivePagedListBuilder<Int, Post>(it, pagedConfig).build()
        }
    }

    fun invalidateDataSource() {
        // Makes the paged LiveData build a fresh data source; does nothing before load.
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // Runs off the main thread; nothing happens without a data source or pending retry.
        doAsync { factory?.dataSourceLiveData?.value?.retry?.invoke() }
    }
}
