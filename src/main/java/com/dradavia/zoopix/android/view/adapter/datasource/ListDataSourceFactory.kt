/*
 * Builds ListDataSource instances for the paging library from the factory's current settings. The
 * paging library calls create again after each invalidation, and every call makes a fresh source.
 * That source is kept in dataSource and posted to dataSourceLiveData, so observers can reach its
 * state LiveData and its retry.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.os.Parcelable

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.response.DataResponse

import java.lang.ref.WeakReference

import retrofit2.Response

class ListDataSourceFactory<T : Parcelable, R : DataResponse<List<T>>>(
    application: Application,
    var initialLimit: Int = DEFAULT_PAGE_SIZE,
    var reverseData: Boolean = false,
    var addHeader: Boolean = false,
    var addBanners: Boolean = false,
    var apiCall: PageLoader<R>
) : DataSource.Factory<Int, T>() {

    /**
     * The form that names the page size last: itemsPerPage is the initialLimit and reverseOrder
     * the reverseData; the pet id and the two pagination flags are not used by this factory.
     */
    constructor(
        application: Application,
        petUpdateExceptedPetId: Int,
        usePagination: Boolean,
        usePaginationInitColumnKey: Boolean,
        reverseOrder: Boolean,
        loadDataFun: PageLoader<R>,
        itemsPerPage: Int
    ) : this(application, itemsPerPage, reverseOrder, apiCall = loadDataFun)

    /**
     * Weak, so once the application is collected each new source receives null and its loads
     * return early.
     */
    var context: WeakReference<Application> = WeakReference(application)

    var dataSource: ListDataSource<T, R>? = null
    var dataSourceLiveData = MutableLiveData<ListDataSource<T, R>>()

    /**
     * Settings are read at each call, so changes to the var fields take effect only in the next
     * source created.
     */
    override fun create(): ListDataSource<T, R> {
        dataSource = ListDataSource(
            context.get(),
            initialLimit,
            reverseData,
            addHeader,
            addBanners,
            apiCall
        )
        dataSourceLiveData.postValue(dataSource)

        return dataSource ?: throw NullPointerException()
    }
}
