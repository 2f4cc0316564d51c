/*
 * Exposes a paged list of notifications and the network state of its page loads. The constructor
 * builds a data source factory that fetches each page through the repository and hands it to a
 * paged-list builder. It also mirrors the current source's network state. Invalidate and retry act
 * on whichever source the factory created last.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.network.api.response.NotificationsResponse
import com.dradavia.zoopix.android.repository.NotificationsRepository
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.adapter.datasource.NotificationsDataSourceFactory
import org.jetbrains.anko.doAsync

@Suppress("UNCHECKED_CAST")
class NotificationsViewModel(app: Application) : AndroidViewModel(app), LifecycleObserver {
    lateinit var notificationsLiveData: LiveData<PagedList<ZoopixNotification>>
    private var networkStateLiveData: LiveData<NetworkState>? = null
    private var factory: NotificationsDataSourceFactory<NotificationsResponse>? = null

    init {
        // Pages hold 30 items, and the next page is requested within 15 items of the end.
        val config = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        //New factory and DataSource instances
        factory = NotificationsDataSourceFactory(app) { page, perPage, pagination ->
            NotificationsRepository.getNotifications(app, page, perPage, pagination)
        }

        factory?.apply {
            // switchMap follows the newest data source, so state comes from the replacement after
            // an invalidation.
            networkStateLiveData = Transformations.switchMap(
                dataSourceLiveData,
                { it.networkStateLiveData }
            )

            notificationsLiveData = LivePagedListBuilder(factory!!, config).build()
        }
    }

    fun getNetworkStateLiveData(): LiveData<NetworkState>? {
        return networkStateLiveData
    }

    fun setNetworkStateLiveData(networkStateLiveData: LiveData<NetworkState>?) {
        this.networkStateLiveData = networkStateLiveData
    }

    fun invalidateDataSource() {
        // The paged-list builder then asks the factory for a fresh source; with no source yet this
        // does nothing.
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // The retry callback runs on a background thread and is skipped if absent.
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }
}
