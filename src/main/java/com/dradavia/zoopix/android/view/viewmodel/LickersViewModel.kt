/*
 * Each load call builds a new ListDataSourceFactory whose lambda picks the repository call for a
 * requested page, then observeLickers rebuilds both LiveData from that factory. A load replaces
 * the LiveData objects instead of posting into them, so observers must read lickersLiveData and
 * networkStateLiveData after calling a load. retry and invalidateDataSource act on the data source
 * the factory created last, and do nothing before any load.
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
import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.network.api.response.LickersResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

/**
 * Pages the lickers of a post or of a comment, the same way FollowersViewModel pages followers.
 */
class LickersViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    private var lickersFactory: ListDataSourceFactory<Licker, LickersResponse>? = null
    /**
     * Holds no value until a load replaces it.
     */
    var lickersLiveData: LiveData<PagedList<Licker>> = MutableLiveData()
    /**
     * Null until a load; switchMap follows the newest data source, so network state keeps flowing
     * after an invalidation.
     */
    var networkStateLiveData: LiveData<NetworkState>? = null

    /**
     * Pages of 30; the next page is requested when 15 unseen items remain.
     */
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .setPrefetchDistance(15)
        .build()

    /**
     * Without a commentId the post's lickers are loaded, with one that comment's lickers.
     */
    fun loadLickers(userId: Int, petId: Int, postId: Int, commentId: Int? = null) {
        lickersFactory = ListDataSourceFactory(getApplication()) { page, pageSize, pagination ->
            if (commentId == null) {
                PostsRepository.getPostLicks(getApplication(), userId, petId, postId, page, pageSize, pagination)
            } else {
                PostsRepository.getCommentLicks(getApplication(), userId, petId, postId, commentId, page, pageSize, pagination)
            }
        }
        observeLickers()
    }

    /**
     * Pet show lickers are loaded only for a comment, and need no user or pet id.
     */
    fun loadPetShowPostLickers(postId: Int, commentId: Int) {
        lickersFactory = ListDataSourceFactory(getApplication()) { page, pageSize, pagination ->
            PetShowRepository.getCommentLicks(getApplication(), postId, commentId, page, pageSize, pagination)
        }
        observeLickers()
    }

    private fun observeLickers() {
        lickersFactory?.let { factory ->
            networkStateLiveData = Transformations.switchMap(factory.dataSourceLiveData) { it.networkStateLiveData }
            lickersLiveData = LivePagedListBuilder(factory, pagedConfig).build()
        }
    }

    fun retry() {
        // Does nothing when no load has run, no data source exists yet or no retry is pending.
        lickersFactory?.dataSourceLiveData?.value?.retry?.invoke()
    }

    fun invalidateDataSource() {
        // The paged list then reloads through a new data source from the same factory.
        lickersFactory?.dataSourceLiveData?.value?.invalidate()
    }

}
