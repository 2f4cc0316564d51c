/*
 * Builds a paged list of one pet's awards and separately fetches a single featured award in the
 * background. loadAwards creates a ListDataSourceFactory whose api call asks PetShowRepository for
 * a page of that pet's awards, then observeAwards replaces the exposed LiveData fields with ones
 * bound to that factory, so observers must read those fields again after each loadAwards call.
 * retry and invalidateDataSource act on whichever data source the factory created most recently.
 * loadNewestAward falls back to loadRecentWinners when the request fails or returns no awards.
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
import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.PetShowResult
import com.dradavia.zoopix.android.network.api.response.AwardsResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class AwardsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    var networkStateLiveData: LiveData<NetworkState>? = null
    var awardsLiveData: LiveData<PagedList<Award>> = MutableLiveData()
    var countLiveData: LiveData<Int> = MutableLiveData()
    var newestAward = MutableLiveData<Award>()
    var recentWinners = MutableLiveData<PetShowResult>()
    private var awardsFactory: ListDataSourceFactory<Award, AwardsResponse>? = null
    /**
     * Loads pages of 30 items without placeholders and requests the next page once the visible
     * position comes within 15 items of the end of the loaded list.
     */
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

    fun loadAwards(petId: Int) {
        getApplication<Application>().let { context ->
            awardsFactory = ListDataSourceFactory(context, apiCall = { from, size, pagination ->
                PetShowRepository.getAwards(context, petId, from, size, pagination = pagination)
            })
        }
        observeAwards()
    }

    private fun observeAwards() {
        awardsFactory?.run {
            // switchMap follows the factory's current data source, so after an invalidation the
            // network state and count come from the new source instead of the discarded one.
            networkStateLiveData = Transformations.switchMap(dataSourceLiveData) { it.networkStateLiveData }
            countLiveData = Transformations.switchMap(dataSourceLiveData) { it.countLiveData }
            // Each call assigns a new LiveData object, so observers attached to the previous value
            // no longer receive updates.
            awardsLiveData = LivePagedListBuilder(this, pagedConfig).build()
        }
    }

    fun retry() {
        // Does nothing until the factory has created a data source, or when that source has no
        // retry action set.
        awardsFactory?.dataSourceLiveData?.value?.retry?.invoke()
    }

    fun invalidateDataSource() {
        // Invalidation makes the paging library ask the factory for a fresh data source, which
        // reloads the list from the first page.
        awardsFactory?.dataSourceLiveData?.value?.invalidate()
    }

    fun loadRecentWinners() {
        doAsync {
            val response = PetShowRepository.getRecentWinners(getApplication())
            if (response?.isSuccessful == true) {
                response.body()?.data?.let {
                    // Only the first winner is kept; postValue is used because this block runs on
                    // a background thread.
                    if (it.isNotEmpty()) recentWinners.postValue(it[0])
                }
            }
        }
    }

    fun loadNewestAward() {
        doAsync {
            val response = PetShowRepository.getNewestAward(getApplication())
            // A null response ends here without the recent-winners fallback, unlike a failed
            // response or an empty list.
            if (response != null) {
                if (response.isSuccessful) {
                    response.body()?.data?.let {
                        if (it.isNotEmpty()) newestAward.postValue(it[0]) else loadRecentWinners()
                    }
                } else loadRecentWinners()
            }
        }
    }
}
