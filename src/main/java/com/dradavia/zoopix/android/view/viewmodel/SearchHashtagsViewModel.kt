/*
 * Pages hashtags into a PagedList, either from the user's search history or from a search term,
 * with network state, retry and refresh. loadHashtagsHistory and loadHashtags each build a new
 * ListDataSourceFactory and then call observeHashtags, which replaces hashtagsLiveData and
 * networkStateLiveData, so observers must read these fields again after each load. queryHashTag
 * remembers the last query, so a repeated search for the same term keeps the current list.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Hashtag
import com.dradavia.zoopix.android.network.api.response.HashtagsResponse
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class SearchHashtagsViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    private var hashtagsFactory: ListDataSourceFactory<Hashtag, HashtagsResponse>? = null

    lateinit var hashtagsLiveData: LiveData<PagedList<Hashtag>>
    var networkStateLiveData: LiveData<NetworkState>? = null

    /**
     * null before any load, and an empty string after loading history, so loadHashtags("") keeps
     * the history list instead of searching an empty term. Example: loadHashtags("cat") called
     * twice rebuilds the list only once.
     */
    private var queryHashTag: String? = null

    /**
     * Pages hold 30 hashtags, with no placeholders, and the next page is fetched within 15 items
     * of the end.
     */
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .setPrefetchDistance(15)
        .build()

    fun loadHashtagsHistory() {
        queryHashTag = ""
        hashtagsFactory = ListDataSourceFactory(getApplication(),
            apiCall = { offset, limit, cursor ->
                SearchRepository.searchHashtagsHistory(getApplication(), offset, limit, cursor)
            })

        observeHashtags()
    }

    fun loadHashtags(searchTerm: String) {

        if(searchTerm != queryHashTag) {
            queryHashTag = searchTerm
            hashtagsFactory = ListDataSourceFactory(getApplication(),
                apiCall = { offset, limit, cursor ->
                    SearchRepository.searchHashtags(getApplication(), searchTerm, offset, limit, cursor)
                })

            observeHashtags()
        }
    }

    /**
     * Runs on a background thread; the callback given to the repository invalidates the current
     * data source so the shown list loads again.
     */
    fun clearHashtagsHistory() {
        doAsync {
            SearchRepository.clearHashtagsHistory(getApplication(), {
                invalidateHashtagsDataSource()
            })
        }
    }

    /**
     * Does nothing until paging has created a data source.
     */
    fun invalidateHashtagsDataSource() {
        hashtagsFactory?.dataSourceLiveData?.value?.invalidate()
    }

    private fun observeHashtags() {

        hashtagsFactory?.run {
            networkStateLiveData = Transformations.switchMap(dataSourceLiveData) {
                it.networkStateLiveData
            }

            hashtagsLiveData = LivePagedListBuilder(this, pagedConfig).build()
        }
    }

    /**
     * Runs the current data source's retry, if it has one, on a background thread.
     */
    fun retry() {
        doAsync {
            hashtagsFactory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
