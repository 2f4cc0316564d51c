/*
 * Supplies a view with a paged list of one profile's posts and that list's network state.
 * loadPosts chooses a repository call by whether the current pet has the same owner as the
 * profile, and wraps that call in a ListDataSourceFactory. observerFactory then rebuilds both
 * LiveData fields from the new factory, so observers must read them again after a profile change.
 * invalidateDataSource and retry act on whichever data source the factory currently holds.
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
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class UserProfileViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    var postsLiveData: LiveData<PagedList<Post>> = MutableLiveData()
    var networkStateLiveData: LiveData<NetworkState>? = null
    private val pagedConfig = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .setPrefetchDistance(15)
        .build()
    private var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    private var lastProfile: Profile? = null

    fun loadPosts(profile: Profile) {
        // The source is rebuilt only for a new profile id; repeating a call with the same id keeps
        // the existing paged list.
        if (this.lastProfile == null || this.lastProfile!!.id != profile.id) {
            // The old factory's current source is invalidated before the factory is replaced.
            invalidateDataSource()

            val currentPet = UserUtils.getCurrentPet(getApplication<Application>())
            // Profiles of the current owner are read from the owner's own posts
            if (currentPet != null && currentPet.ownerId == profile.ownerId) {
                factory = ListDataSourceFactory(
                    getApplication(),
                    apiCall = { page, pageSize, totalElements -> MyPostsRepository.getPosts(getApplication(), profile.id, page, pageSize, totalElements) })
            } else {
                factory = ListDataSourceFactory(
                    getApplication(),
                    apiCall = { page, pageSize, totalElements -> PostsRepository.getPosts(getApplication(), profile.ownerId, profile.id, page, pageSize, totalElements) })
            }

            observerFactory()
        }
        this.lastProfile = profile
    }

    private fun observerFactory() {
        factory?.let {
            // switchMap follows each data source the factory emits, so the network state moves to
            // the new source created after every invalidation.
            networkStateLiveData = Transformations.switchMap(factory!!.dataSourceLiveData) {
                it.networkStateLiveData
            }
            // Each build makes a new LiveData object; observers still attached to the old field
            // don't receive the new list.
            postsLiveData = LivePagedListBuilder(this.factory!!, pagedConfig).build()
        }
    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // The retry runs on a background thread through Anko's doAsync, and does nothing while
        // there is no factory or data source.
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
