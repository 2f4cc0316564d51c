/*
 * Pages a list from an API for the paging library: each load calls the apiCall loader with an
 * offset, a limit and the pagination kept from the first page, then hands the items to the paging
 * callback, optionally reversed and led by a null entry. loadInitial fetches the first page and
 * stores its pagination and page size. loadAfter and loadBefore work out the adjacent key and
 * share loadRangeInternal for the request. Progress, the count and the engagement flag go out
 * through LiveData with postValue, which any thread may call.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.content.Context
import android.os.Parcelable

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.FindFriendsPetsResponse

import java.io.IOException
import java.lang.ref.WeakReference

import retrofit2.Response

import timber.log.Timber

class ListDataSource<T : Parcelable, R : DataResponse<List<T>>>(
    application: Application?,
    var initialLimit: Int,
    var reverseData: Boolean,
    var addHeader: Boolean,
    var addBanners: Boolean,
    var apiCall: PageLoader<R>
) : PageKeyedDataSource<Int, T>() {

    /**
     * Held weakly; once the application is collected, loadInitial and loadRangeInternal both
     * return before any request is made.
     */
    var context: WeakReference<Context> = WeakReference(application)

    /**
     * Size of the most recently fetched page; loadAfter reads it to tell a short final page from a
     * full one.
     */
    var count = 0
    val networkStateLiveData = MutableLiveData<NetworkState>()
    val countLiveData = MutableLiveData<Int>()
    private var pagination: Pagination? = null
    val isEngagedLiveData = MutableLiveData<Boolean>()

    /**
     * Starts as a full invalidate; loadAfter replaces it with a re-run of its own latest request.
     */
    var retry: () -> Unit = {
        invalidate()
    }

    private fun loadRangeInternal(offset: Int, limit: Int, adjacentPageKey: Int?, callback: LoadCallback<Int, T>) {
        networkStateLiveData.postValue(NetworkState.LOADING)
        // Nothing more to load when there is no adjacent page
        if (context.get() == null || adjacentPageKey == null) {
            networkStateLiveData.postValue(NetworkState.DONE)
            return
        }

        try {
            val response = apiCall.invoke(offset, limit, pagination)

            // A null response matches neither branch, so networkStateLiveData stays at LOADING and
            // the callback is not called.
            if (response?.isSuccessful == true) {
                networkStateLiveData.postValue(NetworkState.DONE)
                isEngagedUpdate(response)

                // If the body or its data is null, onResult is not called even though DONE was
                // posted.
                response.body()?.data?.let { reminders ->
                    count = reminders.size
                    val list = ArrayList<T?>()
                    // The null entry is handed to the callback as an item ahead of the page's
                    // data.
                    if (addBanners) {
                        list.add(null)
                    }
                    list.addAll(if (reverseData) reminders.reversed() else reminders)

                    callback.onResult(list as List<T>, adjacentPageKey)
                }
            } else if (response != null) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                if (Timber.treeCount() > 0) Timber.d(
                    null as Throwable?,
                    "::==>> Load Range Internal Error getting elements, response not successful: ${response.body()?.error}"
                )
            }

        } catch (ex: IOException) {
            networkStateLiveData.postValue(NetworkState.ERROR)
            if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "::==>> Load Range Internal Error getting elements: ${ex.localizedMessage}")
        }

    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) {
        // Cleared so this first call sends no pagination, and later range calls use only what this
        // response returns.
        pagination = null
        networkStateLiveData.postValue(NetworkState.LOADING)
        if (context.get() == null) {
            return
        }

        try {
            val response = apiCall.invoke(0, initialLimit, null)
            if (response?.isSuccessful == true) {
                isEngagedUpdate(response)
                networkStateLiveData.postValue(NetworkState.DONE)
                pagination = response.body()?.pagination

                response.body()?.data?.let { reminders ->
                    count = reminders.size

                    // Only the first page posts to countLiveData, and only when the pagination
                    // carries a count.
                    response.body()?.pagination?.count?.toInt()?.let { countLiveData.postValue(it) }

                    val list = ArrayList<T?>()
                    if (addHeader) {
                        list.add(null)
                    }
                    list.addAll(if (reverseData) reminders.reversed() else reminders)

                    // There is no previous key, and initialLimit is the next key, so with 30 the
                    // first loadAfter gets key 30.
                    callback.onResult(list as List<T>, null, initialLimit)
                }
            } else if (response != null) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                if (Timber.treeCount() > 0) Timber.d(
                    null as Throwable?,
                    "::==>> Load Initial Error getting elements, response not successful: ${response.body()?.error}"
                )
            }

        } catch (ex: IOException) {
            networkStateLiveData.postValue(NetworkState.ERROR)
            if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "::==>> Load Initial Error getting elements: ${ex.localizedMessage}")
        }

    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        retry = {
            networkStateLiveData.postValue(NetworkState.DONE)
            loadAfter(params, callback)
        }

        // Example: key 30 with size 30 gives next key 60, but if the previous page returned 12
        // items, 12 < 30 makes the key null. loadRangeInternal then posts DONE without a request.
        val offset = params.key + params.requestedLoadSize
        val adjustedNextPage = if (count < params.requestedLoadSize) null else offset

        loadRangeInternal(params.key, params.requestedLoadSize, adjustedNextPage, callback)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        // Key 0 has nothing before it; otherwise key 60 with size 30 gives previous key 30.
        val adjustedPrevPage =
            if (params.key == 0) null else params.key - params.requestedLoadSize
        loadRangeInternal(params.key, params.requestedLoadSize, adjustedPrevPage, callback)
    }

    /**
     * Only FindFriendsPetsResponse bodies carry the flag; other bodies post nothing.
     */
    private fun isEngagedUpdate(response: Response<R>) {
        when (response.body()) {
            is FindFriendsPetsResponse -> {
                (response.body() as FindFriendsPetsResponse).isEngaged.let { isEngagedLiveData.postValue(it) }
            }
        }
    }
}
