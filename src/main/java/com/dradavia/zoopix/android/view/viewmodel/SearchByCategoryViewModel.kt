/*
 * Pages a category's posts into a PagedList and exposes a network-state stream with refresh and
 * retry hooks. load builds a ListDataSourceFactory whose apiCall chooses a subcategory or a plain
 * category search, then derives postsLiveData and networkStateLiveData from that factory. load
 * must run before postsLiveData is read, because the field is lateinit. invalidateDataSource and
 * retry act on the data source the factory last created, and do nothing before one exists.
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
import com.dradavia.zoopix.android.model.SortOrder
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class SearchByCategoryViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var factory: ListDataSourceFactory<Post, PostsResponse>? = null

    lateinit var postsLiveData: LiveData<PagedList<Post>>
    var networkStateLiveData: LiveData<NetworkState>? = null

    var isGridViewSelected: Boolean = true

    /** Read on every page load, so a new order takes effect with invalidateDataSource(). */
    var sortOrder: SortOrder? = null

    /**
     * Each call replaces the factory and both LiveData objects, so observers of the old objects
     * stop getting updates and must observe the new fields. Pages hold 30 posts, and the next page
     * is requested once the view comes within 15 items of the loaded end.
     */
    fun load(categorySearchTerm: String, parentCategory: String? = null, sortBy: String? = null) {
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        factory = ListDataSourceFactory(getApplication(),
            apiCall = { offset, limit, cursor ->
                // Subcategory search falls back to a plain category search when it yields no response
                if (parentCategory != null) {
                    // The sort comes from sortOrder set on this ViewModel, or else from the sortBy
                    // passed to load; the fallback category search takes no sort.
                    SearchRepository.getSubcategoryPosts(
                        getApplication(), parentCategory, categorySearchTerm, sortOrder?.value ?: sortBy,
                        offset, limit, cursor
                    )
                        ?: SearchRepository.searchByCategory(
                            getApplication(),
                            categorySearchTerm,
                            offset,
                            limit,
                            cursor
                        )
                } else
                    SearchRepository.searchByCategory(
                        getApplication(),
                        categorySearchTerm,
                        offset,
                        limit,
                        cursor
                    )
            })

        factory?.let { dataSourceFactory ->
            networkStateLiveData = Transformations.switchMap(dataSourceFactory.dataSourceLiveData) {
                it.networkStateLiveData
            }

            postsLiveData = LivePagedListBuilder(dataSourceFactory, config).build()
        }
    }

    /**
     * Invalidating makes the paged list ask the factory for a new data source, which then loads
     * again with the current sortOrder.
     */
    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    /**
     * retry is nullable on the data source and is run on a background thread; if it is null,
     * nothing happens.
     */
    fun retry() {
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
