/*
 * Keeps a paged list of search posts and its network state for the UI, switching between the
 * search history and a search for one term. Each load builds a new data source factory, and
 * observePosts then replaces both LiveData fields, so observers must attach after a load.
 * Invalidate, clear and retry act on the factory's current data source.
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

import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

import org.jetbrains.anko.doAsync

class SearchPostsViewModel(application: Application): AndroidViewModel(application), LifecycleObserver {
    /**
     * Holds no value until loadPostsHistory or loadPosts replaces it with a paged list.
     */
    var postsLiveData: LiveData<PagedList<Post>> = MutableLiveData()
    private var postsFactory: ListDataSourceFactory<Post, PostsResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null
    private var queryPost: String? = null
    private var pagedConfig: PagedList.Config

    /**
     * Pages hold 30 items, the next page is requested within 15 items of the loaded end, and
     * unloaded rows get no null placeholders.
     */
    init {
        pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
    }

    /**
     * loadPosts from the search history.
     */
    fun loadPostsHistory() {
        // Resetting the query lets any later non-empty term reload, though loadPosts("") would
        // then be skipped.
        queryPost = ""
        postsFactory = ListDataSourceFactory(getApplication()) { mapBounds, afterDate, pagination ->
            SearchRepository.searchPostsHistory(
                getApplication(),
                mapBounds,
                afterDate,
                pagination
            )
        }

        observePosts()
    }

    /**
     * loadPosts from current search term.
     */
    fun loadPosts(searchTerm: String) {

        // Repeating the current term, for example loadPosts("cat") twice, keeps the existing list
        // and its position.
        if (searchTerm == queryPost) return
        queryPost = searchTerm

        postsFactory = ListDataSourceFactory(getApplication()) { mapBounds, afterDate, pagination ->
            SearchRepository.searchPosts(getApplication(), searchTerm, mapBounds, afterDate, pagination)
        }

        observePosts()
    }

    fun clearPostsHistory() {
        // Runs off the main thread, and the callback invalidates the current data source so the
        // history list reloads.
        doAsync {
            SearchRepository.clearPostsHistory(getApplication()) {
                invalidatePostsDataSource()
            }
        }
    }

    fun invalidatePostsDataSource() {
        // A no-op until a load has set a factory and it has created a data source.
        postsFactory?.dataSourceLiveData?.value?.invalidate()
    }

    /**
     * Rebuilds the paged posts and network state from the current posts factory.
     */
    private fun observePosts() {
        postsFactory?.let { dataSourceFactory ->
            networkStateLiveData = Transformations.switchMap(dataSourceFactory.dataSourceLiveData) {
                it.networkStateLiveData
            }
            postsLiveData = LivePagedListBuilder(dataSourceFactory, pagedConfig).build()
        }
    }

    fun retry() {
        doAsync {
            postsFactory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
