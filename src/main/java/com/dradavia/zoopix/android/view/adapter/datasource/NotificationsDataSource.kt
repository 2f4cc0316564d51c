/*
 * Pages notifications from an injected blocking call into a PageKeyedDataSource, using item
 * offsets as page keys and posting LOADING, DONE or ERROR to networkStateLiveData. loadInitial
 * fetches the first 30 items, saves the response's pagination and puts tagged highlighted
 * notifications ahead of the regular ones. loadAfter and loadBefore work out the neighbouring key
 * and delegate to loadRangeInternal, which passes the saved pagination along. The count field
 * carries the size of the last delivered page into the next loadAfter, and loadAfter replaces
 * retry with a re-run of itself.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.NotificationsData
import java.io.IOException
import java.lang.ref.WeakReference
import retrofit2.Response

class NotificationsDataSource<R: DataResponse<NotificationsData>>(application: Application?, var apiCall: (Int, Int, Pagination?) -> Response<R>?) : PageKeyedDataSource<Int, ZoopixNotification>() {

    val networkStateLiveData = MutableLiveData<NetworkState>()
    var count = 0
    private var pagination: Pagination? = null

    /**
     * Loads go ahead only while this still resolves; once it is cleared they stop after posting
     * LOADING and never call their callback.
     */
    var context: WeakReference<Context> = WeakReference(application)

    var retry: () -> Unit = {
        invalidate()
    }


    private fun loadRangeInternal(offset: Int, limit: Int, adjacentPageKey: Int?, callback: LoadCallback<Int, ZoopixNotification>) {
        networkStateLiveData.postValue(NetworkState.LOADING)

        var list = emptyList<ZoopixNotification>()


        if (context.get() != null) {
            try {


                val result = apiCall(offset, limit, pagination)
                // A null response posts nothing after LOADING and delivers no page; a successful
                // response with no body or data posts DONE but still delivers nothing.
                result?.let {
                    if(result.isSuccessful) {
                        networkStateLiveData.postValue(NetworkState.DONE)
                        result.body()?.data?.let {
                            list = it.notifications
                            count = list.size
                            callback.onResult(list, adjacentPageKey)
                        }
                    } else {
                        networkStateLiveData.postValue(NetworkState.ERROR)
                    }
                }

            } catch (e: IOException) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                System.out.println("error getting elements" )
            }
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, ZoopixNotification>) {

        var list = emptyList<ZoopixNotification>()
        pagination = null
        networkStateLiveData.postValue(NetworkState.LOADING)

        if (context.get() != null) {
            try {
                val result = apiCall(0, 30, null)

                result?.let {
                    if(result.isSuccessful) {
                        networkStateLiveData.postValue(NetworkState.DONE)
                        // Only loadInitial sets or resets this, so every later range load reuses
                        // the first page's pagination.
                        pagination = result.body()?.pagination
                        result.body()?.data?.let {
                            // Highlighted notifications are tagged and placed before the regular ones
                            it.highlighted.forEach { n -> n.origin = "HIGHLIGHTED" }


                            list = ArrayList(it.highlighted).apply { addAll(it.notifications)}
                            count = list.size
                            // The next key is 30, so the first loadAfter starts at offset 30;
                            // count here includes the highlighted items.
                            callback.onResult(list, null, 30)
                        }
                    } else {
                        networkStateLiveData.postValue(NetworkState.ERROR)
                    }
                }



            } catch (e: IOException) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                System.out.println("error getting elements" )
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ZoopixNotification>) {
        // Captures this request so that retry sets the state back to DONE and repeats the same
        // forward load.
        retry = {
            networkStateLiveData.postValue(NetworkState.DONE)
            loadAfter(params, callback)
        }
        val limit = params.requestedLoadSize
        val offset = params.key
        // count still holds the previous page's size: with key 30 and size 30, a full 30-item page
        // gives 60, while a 12-item page gives null and ends forward paging.
        val adjacentKey: Int? = if(count < params.requestedLoadSize) null else offset + params.requestedLoadSize
        loadRangeInternal(offset, limit, adjacentKey, callback)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ZoopixNotification>) {
        val limit = params.requestedLoadSize
        val offset = params.key
        // Key 60 with size 30 gives 30; key 0 gives null, which stops backward paging.
        val adjacentKey: Int? = if(offset == 0) null else offset - params.requestedLoadSize
        loadRangeInternal(offset, limit, adjacentKey, callback)
    }
}
