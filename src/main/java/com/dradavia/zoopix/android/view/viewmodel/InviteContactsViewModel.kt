/*
 * Exposes a paged list of unregistered contacts for inviting, wired up once when the view model is
 * created. The init block builds the data source factory and derives both the network state and
 * the paged list from it, so both exist before any observer attaches. Invalidation and retry reach
 * the factory's current data source.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.network.api.response.ContactResponse
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.view.adapter.datasource.ListDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class InviteContactsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private var factory: ListDataSourceFactory<Contact, ContactResponse>? = null
    var networkStateLiveData: LiveData<NetworkState>? = null
    var petsLiveData: LiveData<PagedList<Contact>>? = null

    init {
        val pagedConfig = PagedList.Config.Builder()
            .setPageSize(30)
            .setEnablePlaceholders(false)
            .setPrefetchDistance(15)
            .build()

        // The query takes no caller input, so one factory serves this view model's whole lifetime.
        factory = ListDataSourceFactory(application) { page, pageSize, filterOptions ->
            MyUserRepository.getUnregisteredContacts(application, page, pageSize, filterOptions)
        }
        factory?.run {
            // If the factory exposes no data source LiveData, networkStateLiveData stays null.
            dataSourceLiveData?.let { dataSources ->
                networkStateLiveData = Transformations.switchMap(dataSources) { it.networkStateLiveData }
            }
            petsLiveData = LivePagedListBuilder(this, pagedConfig).build()
        }

    }

    fun invalidateDataSource() {
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // Anko's doAsync runs the retry on a background thread instead of the caller's thread.
        doAsync {
            factory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }

}
