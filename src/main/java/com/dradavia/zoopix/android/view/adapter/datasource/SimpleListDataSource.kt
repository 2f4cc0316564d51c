/*
 * Pages Parcelable items from an injected blocking call that takes an offset and a limit, using
 * item offsets as page keys and posting LOADING, DONE or ERROR to stateLiveData. loadInitial asks
 * for the first 30 items, and loadAfter and loadBefore derive the neighbouring key and delegate to
 * loadRangeInternal. count keeps the size of the last delivered list for loadAfter's end-of-data
 * test. retry stays a no-op until loadAfter sets it to repeat that load.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.content.Context
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import java.io.IOException
import java.lang.ref.WeakReference

class SimpleListDataSource<T: Parcelable>(application: Application?, var apiCall: (Int, Int) -> List<T>?) : PageKeyedDataSource<Int, T>() {

    val stateLiveData = MutableLiveData<NetworkState>()
    var count = 0


    var context: WeakReference<Context> = WeakReference(application)

    var retry: () -> Unit = {}


    fun loadRangeInternal(offset: Int, limit: Int, adjacentPageKey: Int?, callback: LoadCallback<Int, T>) {
        stateLiveData.postValue(NetworkState.LOADING)


        // With the application reference cleared, nothing follows LOADING and no callback runs.
        if (context.get() != null) {
            try {
                val list = apiCall(offset, limit)
                // DONE is posted as soon as apiCall returns, even when it returns null and no page
                // is delivered.
                stateLiveData.postValue(NetworkState.DONE)
                if(list != null) {
                    count = list.size
                    callback.onResult(list, adjacentPageKey)
                }

            } catch (e: IOException) {
                stateLiveData.postValue(NetworkState.ERROR)
                System.out.println("error getting elements" )
            }
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) {

        stateLiveData.postValue(NetworkState.LOADING)

        if (context.get() != null) {
            try {
                val list = apiCall(0, 30)
                stateLiveData.postValue(NetworkState.DONE)

                if(list != null) {
                    count = list.size
                    // The next key is 30, so the first loadAfter starts at offset 30.
                    callback.onResult(list, null, 30)
                }

            } catch (e: IOException) {
                stateLiveData.postValue(NetworkState.ERROR)
                System.out.println("error getting elements" )
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        retry = {
            stateLiveData.postValue(NetworkState.DONE)
            loadAfter(params, callback)
        }
        val limit = params.requestedLoadSize
        val offset = params.key
        // The key is null when the previous list held fewer items than requested, for example 20
        // against a size of 30, which ends forward paging; after a full page it is offset plus
        // size.
        val adjacentKey: Int? = if(stateLiveData.equals(NetworkState.ERROR) || count < params.requestedLoadSize) null else offset + params.requestedLoadSize
        loadRangeInternal(offset, limit, adjacentKey, callback)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        val limit = params.requestedLoadSize
        val offset = params.key
        val adjacentKey: Int? = if(offset == 0) null else offset - params.requestedLoadSize
        loadRangeInternal(offset, limit, adjacentKey, callback)
    }
}
