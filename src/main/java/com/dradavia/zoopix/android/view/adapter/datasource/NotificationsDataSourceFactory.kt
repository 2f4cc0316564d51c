/*
 * Builds a new NotificationsDataSource on each create() call from the stored application and
 * apiCall. The newest source is kept in dataSource and posted to dataSourceLiveData, so observers
 * can move to its networkStateLiveData and retry.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.NotificationsData
import java.lang.ref.WeakReference
import retrofit2.Response

class NotificationsDataSourceFactory<R: DataResponse<NotificationsData>>(application: Application, var apiCall: (Int, Int, Pagination?) -> Response<R>?): DataSource.Factory<Int, ZoopixNotification>() {

    var dataSource: NotificationsDataSource<R>? = null
    /**
     * If the application has been collected, get() returns null and the new source's loads do
     * nothing beyond posting LOADING.
     */
    var context: WeakReference<Application> = WeakReference(application)
    var dataSourceLiveData = MutableLiveData<NotificationsDataSource<R>>()

    override fun create(): NotificationsDataSource<R> {
        dataSource = NotificationsDataSource(context.get(), apiCall)
        dataSource?.let{

            dataSourceLiveData.postValue(it)

            return dataSource!!
        } ?: throw NullPointerException()
    }

}
