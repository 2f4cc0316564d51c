/*
 * Creates a new SimpleListDataSource on each create() call from the stored application and
 * apiCall. It keeps that source in dataSource and posts it to dataSourceLiveData, so observers can
 * reach the current source's stateLiveData and retry.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import java.lang.ref.WeakReference

class SimpleListDataSourceFactory<T: Parcelable>(application: Application, var apiCall: (Int,Int) -> List<T>?): DataSource.Factory<Int, T>() {

    var dataSource: SimpleListDataSource<T>? = null
    var context: WeakReference<Application> = WeakReference(application)
    var dataSourceLiveData = MutableLiveData<SimpleListDataSource<T>>()

    override fun create(): SimpleListDataSource<T> {
        dataSource = SimpleListDataSource(context.get(), apiCall)
        dataSource?.let{

            dataSourceLiveData.postValue(it)

            return dataSource!!
        } ?: throw NullPointerException()
    }

}
