/*
 * Exposes to an observing screen a paged list of posts from one pet show's history, the loading
 * state of those pages, and the show's own details. loadHistory builds a data source factory whose
 * pages come from the repository, then derives postsLiveData and networkStateLiveData from that
 * factory, so it must run before postsLiveData is read. invalidateDataSource and retry work on the
 * factory's current data source and do nothing until loadHistory has run. loadPetShow fetches the
 * show separately on a background thread.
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
import com.dradavia.zoopix.android.model.PetShow
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class PetShowHistoryViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * Reading this before loadHistory throws; each loadHistory call replaces it, so observers of
     * the earlier instance get no further pages.
     */
    lateinit var postsLiveData: LiveData<PagedList<Post>>

    var networkStateLiveData: LiveData<NetworkState>? = null
    var factory: ListDataSourceFactory<Post, PostsResponse>? = null
    var petshowLiveData = MutableLiveData<PetShow>()

    /**
     * Pages hold 30 posts, and the next page is requested once the user is within 15 items of the
     * loaded end; without placeholders the list size equals the posts loaded.
     */
    private var pagedConfig: PagedList.Config
            = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()


    fun loadHistory(petShowId: Int) {
        // The data source passes page, limit and pagination to this lambda, which adds the
        // captured petShowId.
        factory = ListDataSourceFactory<Post, PostsResponse>(getApplication<Application>()) { page, limit, pagination ->
            PetShowRepository.getHistory(getApplication(), petShowId, page, limit, pagination)
        }

        factory?.run {
            // switchMap follows whichever data source the factory currently emits, so after an
            // invalidation the state comes from the new source.
            networkStateLiveData = Transformations.switchMap(factory!!.dataSourceLiveData) {
                it.networkStateLiveData
            }

            postsLiveData = LivePagedListBuilder(factory!!, pagedConfig).build()
        }
    }


    fun loadPetShow(petShowId: Int) {
        doAsync {
            val response = PetShowRepository.getPetshowFromHistory(getApplication(), petShowId)

            if (response != null) {
                if (response.isSuccessful) {
                    response.body()?.petShow?.let {
                        // A null response, an error status or a body without a show leaves
                        // petshowLiveData unchanged.
                        petshowLiveData.postValue(it)
                    }
                }
            }
        }
    }



    fun invalidateDataSource() {
        // Invalidating the current source makes the paged list ask the factory for a new one,
        // which reloads the posts.
        factory?.dataSourceLiveData?.value?.invalidate()

    }

    fun retry() {
        doAsync {
            // retry is nullable, so nothing runs when the current source holds none.
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }

}
