/*
 * Builds a new CommentsDataSource each time the Paging library calls create, passing on its
 * settings with commentId as the highlighted comment id. It then publishes that instance through
 * dataSourceLiveData, so observers can reach the current source's network state and retry.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.response.DataResponse
import java.lang.ref.WeakReference
import retrofit2.Response

class CommentsDataSourceFactory<R : DataResponse<List<Comment>>>(
        application: Application,
        var initialLimit: Int = 30,
        var addHeader: Boolean = false,
        var reverseData: Boolean = false,
        var commentId: Int? = null,
        isComments: Boolean = true, // callers flag a comment list; replies are loaded through the view model
        var apiCall: ((offset: Int, limit: Int, pagination: Pagination?) -> Response<R>?)
) : DataSource.Factory<Int, Comment>() {
    /**
     * Held weakly; once the application is collected, new sources get a null context and load
     * nothing.
     */
    var context: WeakReference<Application> = WeakReference(application)
    var dataSourceLiveData: MutableLiveData<CommentsDataSource<R>> = MutableLiveData()
    var dataSource: CommentsDataSource<R>? = null
    override fun create(): CommentsDataSource<R> {
        dataSource = CommentsDataSource(context.get(), initialLimit, addHeader, reverseData, commentId, apiCall)
        dataSourceLiveData.postValue(dataSource)
        return dataSource!!
    }
}
