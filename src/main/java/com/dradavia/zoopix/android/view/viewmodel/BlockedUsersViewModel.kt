/*
 * Exposes a paged list of blocked users and its loading state to the UI. loadBlockedUsers builds
 * the data-source factory and then wires it into both LiveData fields, so it must run before
 * blockedUsersLiveData is read. retry and invalidateDataSource act on whichever data source the
 * factory created last.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import com.dradavia.zoopix.android.repository.ModerationRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

class BlockedUsersViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private var blockedUsersFactory: ListDataSourceFactory<Pet, PetsResponse>? = null

    lateinit var blockedUsersLiveData: LiveData<PagedList<Pet>>
    var networkStateLiveData: LiveData<NetworkState>? = null

    /**
     * If get() returns null, no factory is built and blockedUsersLiveData stays uninitialised.
     */
    private val context = WeakReference(application)

    /**
     * Each page holds 30 items. The next page is requested when the user is within 15 items of the
     * end. Without placeholders, the list grows only as pages arrive.
     */
    private val pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

    fun loadBlockedUsers() {
        context.get()?.let {
            blockedUsersFactory = ListDataSourceFactory(
                    it,
                    apiCall = { page, perPage, pagination ->
                        ModerationRepository.getBlockedUsers(it, page, perPage, pagination)
                    })
        }

        observeBlockedUsers()
    }

    private fun observeBlockedUsers() {
        blockedUsersFactory?.let {
            // switchMap keeps observers on the newest data source's state after invalidation
            // replaces it.
            networkStateLiveData = Transformations.switchMap(it.dataSourceLiveData) { dataSource -> dataSource.networkStateLiveData }
            blockedUsersLiveData = LivePagedListBuilder(it, pagedConfig).build()
        }
    }

    fun retry() {
        doAsync {
            // Nothing happens if there is no data source yet or it has no pending retry.
            blockedUsersFactory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }

    fun invalidateDataSource() {
        // The paged builder responds by creating a fresh data source, which reloads from the first
        // page.
        this.blockedUsersFactory?.dataSourceLiveData?.value?.invalidate()
    }
}
