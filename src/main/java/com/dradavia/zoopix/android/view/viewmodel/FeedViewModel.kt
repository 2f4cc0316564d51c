/*
 * Shows a paged feed of posts for the current pet. A factory calls the repository for each page, a
 * LiveData paged-list builder drives that factory, and the network state of whichever source is
 * current is exposed beside the list. Every request reads the current pet, so invalidating is
 * enough to reload for another pet.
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
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

import org.jetbrains.anko.doAsync

class FeedViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null
    var postsLiveData: LiveData<PagedList<Post>> = MutableLiveData()
    var shouldScrollToTop = MutableLiveData<Boolean>()

    /**
     * Pages hold 30 items, and the next load starts once 15 unseen items remain. Without
     * placeholders, the list size counts only loaded items.
     */
    init {
        // Initialize config and factory of paged list builder
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
        factory = ListDataSourceFactory(
            application = getApplication(),
            addBanners = true,
            apiCall = { page, pageSize, initialPagination ->
                val pet = UserUtils.getCurrentPet(getApplication())
                pet?.let {
                    MyPostsRepository.getFeed(
                        context = getApplication(),
                        petId = pet.id,
                        offset = page,
                        limit = pageSize,
                        pagination = initialPagination
                    )
                }
            }
        )

        factory?.let {
            // switchMap re-subscribes whenever the factory publishes a new data source, so
            // observers follow the live source after an invalidate.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) { dataSource ->
                return@switchMap dataSource.networkStateLiveData
            }
            postsLiveData = LivePagedListBuilder<Int, Post>(it, config).build()
        }

        // postValue is asynchronous, so the value stays unset until the main thread applies it.
        shouldScrollToTop.postValue(false)
    }

    /**
     * This needs no pet argument, because the next data source reads the current pet itself.
     */
    fun switchPet() {
        invalidateDataSource()
    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // retry is optional on the source and is skipped when null. doAsync runs it on a
        // background thread.
        doAsync { factory?.dataSourceLiveData?.value?.retry?.invoke() }
    }
}
