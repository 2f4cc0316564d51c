/*
 * Drives a paged list of comments and, on demand, the paged replies under single comments.
 * loadComments or loadPetShowPostComments installs a data source factory whose lambda fetches
 * pages from a repository. observeComments turns that factory into a PagedList and relays it
 * through commentsMediatorLiveData, the one stream the UI watches. loadCommentReplies builds a
 * second factory per parent comment and copies its first non-empty page into that comment's
 * replies. networkStateLiveData follows whichever factory was observed last.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.network.api.response.CommentsResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.view.adapter.datasource.CommentsDataSourceFactory
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import org.jetbrains.anko.doAsync

class CommentsViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    /**
     * Reassigned by each observe call, so after loading replies it reports the replies source, not
     * the comments source.
     */
    var networkStateLiveData: LiveData<NetworkState>? = null
    private var commentsFactory: CommentsDataSourceFactory<CommentsResponse>? = null
    private var repliesFactory: CommentsDataSourceFactory<CommentsResponse>? = null
    private lateinit var commentsLiveData: LiveData<PagedList<Comment>>
    var isReplying = false
    var mapOfRepliesLiveData = hashMapOf<Int, LiveData<PagedList<Comment>>>()
    var commentsMediatorLiveData: MediatorLiveData<PagedList<Comment>> = MediatorLiveData()
    var replyingToCommentId: Int = -1
    val REPLIES_LIMIT = 5
    var onLoadMoreCallback: ((CommentsResponse) -> Unit)? = null
    private var loadMoreCommentId: Int? = null

    /**
     * With placeholders off, a list's size equals its loaded items; pages hold 30, and the next is
     * fetched once the reader is within 15 items of the end.
     */
    private var pagedConfig: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .setPrefetchDistance(15)
        .build()
    /**
     * Reply pages hold REPLIES_LIMIT items, the same count passed to the replies factory.
     */
    private var repliesPagedConfig: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(REPLIES_LIMIT)
        .setEnablePlaceholders(false)
        .build()


    /**
     * Replaces any earlier comments factory; the repository call receives the page's start, size
     * and pagination value that the factory hands to the lambda.
     */
    fun loadComments(userId: Int, petId: Int, postId: Int, commentId: Int? = null, addHeader: Boolean) {
        commentsFactory = CommentsDataSourceFactory(
            getApplication(),
            addHeader = addHeader,
            isComments = true,
            commentId = commentId
        ) { from, limit, pagination ->
            PostsRepository.getPostComments(getApplication(), userId, petId, postId, commentId, from, limit, pagination)
        }
        observeComments()
    }

    /**
     * Same as loadComments, but pages come from the pet show repository, keyed only by post.
     */
    fun loadPetShowPostComments(postId: Int, commentId: Int? = null, addHeader: Boolean) {
        commentsFactory = CommentsDataSourceFactory(
            getApplication(),
            addHeader = addHeader,
            isComments = true,
            commentId = commentId
        ) { from, limit, pagination ->
            PetShowRepository.getPostComments(getApplication(), postId, commentId, from, limit, pagination)
        }
        observeComments()
    }

    private fun observeComments() {
        if (commentsFactory != null) {
            networkStateLiveData =
                Transformations.switchMap(commentsFactory!!.dataSourceLiveData) { it.networkStateLiveData }
            commentsLiveData = LivePagedListBuilder(commentsFactory!!, pagedConfig).build()
            // Every later paged list, including ones built after an invalidation, reaches
            // observers through this mediator.
            commentsMediatorLiveData.addSource(commentsLiveData, Observer<PagedList<Comment>>
            {
                commentsMediatorLiveData.postValue(it)
            })
        }
    }

    fun loadCommentReplies(
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int,
        onLoaded: () -> Unit
    ) {
        // Each call captures its own commentId, so only that comment's lambda can match
        // loadMoreCommentId below.
        repliesFactory =
            CommentsDataSourceFactory(getApplication(), REPLIES_LIMIT) { from, limit, pagination ->
                val response =
                    PostsRepository.getPostCommentReplies(
                        getApplication(), userId, petId,
                        postId, commentId, from, limit, pagination
                    )

                // A pending "load more" request is notified once, with the first successful page
                // of its own comment
                if (response?.isSuccessful == true && loadMoreCommentId == commentId) {
                    response.body()?.let { onLoadMoreCallback?.invoke(it) }
                    onLoadMoreCallback = null
                }
                response
            }
        // Registers the replies list under commentId in mapOfRepliesLiveData, replacing any
        // earlier list for that comment.
        observeReplies(commentId, onLoaded)
    }

    /**
     * Does nothing if no replies were loaded for commentId or their list has no value yet.
     */
    fun loadMoreReplies(commentId: Int, callback: (CommentsResponse) -> Unit) {
        loadMoreCommentId = commentId
        onLoadMoreCallback = callback
        val data = mapOfRepliesLiveData[commentId]
        // Asking for the last loaded item makes the paged list fetch the next page, whose response
        // triggers the callback.
        data?.value?.loadAround(data.value!!.size - 1)
    }

    private fun observeReplies(commentId: Int, onLoaded: () -> Unit) {
        if (repliesFactory != null) {
            networkStateLiveData =
                Transformations.switchMap(repliesFactory!!.dataSourceLiveData) { it.networkStateLiveData }
            mapOfRepliesLiveData[commentId] =
                LivePagedListBuilder(repliesFactory!!, repliesPagedConfig).build()
            mapOfRepliesLiveData[commentId]?.run {
                // Attach the loaded replies to their parent comment, then stop observing them
                commentsMediatorLiveData.addSource(this, Observer<PagedList<Comment>>
                {
                    // Null or empty pages are skipped, so the observer stays attached until
                    // replies arrive.
                    if (it?.size ?: 0 > 0) {
                        val comment =
                            commentsMediatorLiveData.value?.firstOrNull { it?.id == commentId }
                        if (comment != null) {
                            comment.replies = arrayListOf()
                            comment.replies?.addAll(it)
                            comment.repliesAreVisible = true
                            // Only the first non-empty page is copied into the comment; later
                            // pages arrive through loadMoreReplies' callback.
                            commentsMediatorLiveData.removeSource(this)
                            onLoaded()
                        }
                    }
                })
            }
        }
    }

    fun retry() {
        // Runs on a background thread and retries only the comments data source, not a replies
        // one.
        doAsync {
            commentsFactory?.dataSourceLiveData?.value?.retry?.invoke()
        }
    }

    fun invalidateDataSource() {
        // Invalidating the current source makes the paged list builder create a fresh one from the
        // factory; replies lists are dropped and must be loaded again.
        commentsFactory?.dataSourceLiveData?.value?.invalidate()
        mapOfRepliesLiveData = hashMapOf()
    }
}
