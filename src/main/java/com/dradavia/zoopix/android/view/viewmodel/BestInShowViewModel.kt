/*
 * Pages through pet show results in the same way as the awards list, but without a count stream.
 * loadPetShowResults builds the factory only while the weakly held application can still be
 * resolved. observeResults then swaps the exposed LiveData fields for ones bound to that factory.
 * retry runs the current source's retry action on a background thread, while invalidateDataSource
 * runs on the caller's thread.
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
import com.dradavia.zoopix.android.model.PetShowResult
import com.dradavia.zoopix.android.network.api.response.PetShowResultsResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

class BestInShowViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    var networkStateLiveData: LiveData<NetworkState>? = null
    var petShowResultsLiveData: LiveData<PagedList<PetShowResult>> = MutableLiveData()
    private var petShowResultsFactory: ListDataSourceFactory<PetShowResult, PetShowResultsResponse>? = null
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()
    /**
     * If this reference no longer resolves, loadPetShowResults leaves the factory and both
     * LiveData fields unchanged.
     */
    private var context = WeakReference(application)

    fun loadPetShowResults() {
        context.get()?.let { applicationContext ->
            petShowResultsFactory = ListDataSourceFactory(applicationContext,
                apiCall = { from, size, pagination ->
                    PetShowRepository.getResults(applicationContext, from, size, pagination = pagination)
                })
            observeResults()
        }
    }

    private fun observeResults() {

        petShowResultsFactory?.run {
            // switchMap re-subscribes to each new data source's network state after an
            // invalidation.
            networkStateLiveData = Transformations.switchMap(dataSourceLiveData) { it.networkStateLiveData }
            // This assigns a new LiveData object, so callers must observe it again after every
            // load.
            petShowResultsLiveData = LivePagedListBuilder(this, pagedConfig).build()
        }
    }

    fun invalidateDataSource() {
        // The paging library responds by asking the factory for a new data source, which reloads
        // the results from the start.
        petShowResultsFactory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        doAsync {
            petShowResultsFactory?.run {
                // Does nothing when no data source exists yet or when it has no retry action.
                dataSourceLiveData.value?.retry?.invoke()
            }
        }
    }
}
