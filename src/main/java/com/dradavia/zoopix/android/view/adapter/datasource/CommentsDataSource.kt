/*
 * Loads comments page by page for the Paging library, using integer offsets as page keys and
 * reporting LOADING, DONE or ERROR through networkStateLiveData. loadInitial fetches offset 0 and
 * keeps the server's pagination, which later pages pass back through loadRangeInternal. Every page
 * goes through handleData, which can prepend a header row, reverse the order and keep a
 * highlighted comment from appearing twice, and stores the page size in count for loadAfter to
 * decide when paging ends.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.response.DataResponse
import java.io.IOException
import java.lang.ref.WeakReference
import retrofit2.Response

class CommentsDataSource<R : DataResponse<List<Comment>>>(
        application: Application?,
        var initialLimit: Int,
        var addHeader: Boolean,
        var reverseData: Boolean,
        var highlightedCommentId: Int?,
        var apiCall: ((offset: Int,
                       limit: Int,
                       pagination: Pagination?) -> Response<R>?)
) : PageKeyedDataSource<Int, Comment>() {

    private var highlightedCommentAdded: Boolean = false
    private var pagination: Pagination? = null
    var context: WeakReference<Context> = WeakReference(application)
    /**
     * By default, invalidating makes the Paging library rebuild the source from scratch; loadAfter
     * swaps in a closure that repeats its own last request.
     */
    var retry: () -> Unit = ::invalidate
    val networkStateLiveData: MutableLiveData<NetworkState> = MutableLiveData()

    var count: Int = 0

    private fun loadRangeInternal(offset: Int, limit: Int, adjacentPageKey: Int?, callback: LoadCallback<Int, Comment>) {
        networkStateLiveData.postValue(NetworkState.LOADING)
        // If the weak context is gone, no request is made and the callback is never called.
        context.get()?.let {
            try {
                val responseCall = apiCall.invoke(offset, limit, pagination)
                responseCall?.let { call ->
                    if (call.isSuccessful) {
                        networkStateLiveData.postValue(NetworkState.DONE)
                        call.body()?.data?.let { data ->
                            callback.onResult(handleData(data), adjacentPageKey)
                        }
                    } else {
                        networkStateLiveData.postValue(NetworkState.ERROR)
                    }
                }
            } catch (e: IOException) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                println("error getting elements")
            }
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Comment>) {
        pagination = null
        networkStateLiveData.postValue(NetworkState.LOADING)
        var elements: List<Comment> = emptyList()
        context.get()?.let {
            try {
                val responseCall = apiCall.invoke(0, initialLimit, null)
                responseCall?.let { call ->
                    if (call.isSuccessful) {
                        networkStateLiveData.postValue(NetworkState.DONE)
                        // Saved once per initial load; every later page request passes this same
                        // value back to apiCall.
                        pagination = call?.body()?.pagination
                        // The next key is initialLimit, so the first loadAfter asks for offset
                        // initialLimit; there is no previous page.
                        call.body()?.data?.let { data ->
                            callback.onResult(handleData(data, true), null, initialLimit)
                        }
                    } else {
                        networkStateLiveData.postValue(NetworkState.ERROR)
                    }
                }
            } catch (e: IOException) {
                networkStateLiveData.postValue(NetworkState.ERROR)
                println("error getting elements")
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Comment>) {
        retry = {
            networkStateLiveData.postValue(NetworkState.DONE)
            loadAfter(params, callback)
        }

        val key = params.key + params.requestedLoadSize
        // count still holds the size of the last handled page, and a page shorter than requested
        // means the server has no more. Example: key 30, size 30, count 30 gives next key 60,
        // while count 12 gives null and paging stops.
        val nextKey = if (count < params.requestedLoadSize) {
            null
        } else {
            key
        }

        loadRangeInternal(params.key, params.requestedLoadSize, nextKey, callback)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Comment>) {
        // Offset 0 is the start, so no earlier page exists; key 60 with size 30 gives 30.
        val prevKey = if (params.key != 0) {
            params.key - params.requestedLoadSize
        } else {
            null
        }
        loadRangeInternal(params.key, params.requestedLoadSize, prevKey, callback)
    }


    private fun handleData(data: List<Comment>, isLoadInitial: Boolean = false): ArrayList<Comment> {
        val elements: ArrayList<Comment?> = arrayListOf()

        // a null entry stands for the header row
        if (addHeader && isLoadInitial) {
            elements.add(null)
        }
        if (highlightedCommentId != null) {

            (if (reverseData) data.reversed() else data).forEach {
                if ((it.id == highlightedCommentId)
                        || (it.latestReply?.id == highlightedCommentId)) {

                    // When the match comes through the latest reply, the parent's id becomes the
                    // target, so the same parent on a later page matches by id and is skipped.
                    if (it.latestReply?.id == highlightedCommentId) {
                        highlightedCommentId = it.id
                    }
                    // highlightedCommentAdded lasts for the whole source, so the matching comment
                    // is kept at most once across all pages.
                    if (!highlightedCommentAdded) {
                        highlightedCommentAdded = true
                        elements.add(it)
                    }
                } else {
                    elements.add(it)
                }
            }
        } else {
            elements.addAll(if (reverseData) data.reversed() else data)
        }
        // The count is the size of the server page, without the header row and with dropped duplicates.
        count = data.size
        // Erasure means the cast checks no elements, so the header's null stays in the returned
        // list.
        @Suppress("UNCHECKED_CAST")
        return elements as ArrayList<Comment>
    }


}
