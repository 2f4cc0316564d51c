/*
 * Wraps the posts endpoint of the backend API in one stateless object, covering posts, post and
 * comment licks, comments, replies and photo tags. Each method builds a fresh PostsEndpoint
 * service through ServiceGenerator and passes its arguments straight through. All but deleteTag
 * run the call with the blocking execute() and hand back the raw Retrofit Response, so callers
 * must check isSuccessful themselves. deleteTag runs asynchronously instead and reports through
 * success and failure callbacks, turning an error response into an Exception with a readable
 * message.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.PostsEndpoint
import com.dradavia.zoopix.android.network.api.request.CommentReplyRequest
import com.dradavia.zoopix.android.network.api.request.CommentRequest
import com.dradavia.zoopix.android.network.api.response.CommentResponse
import com.dradavia.zoopix.android.network.api.response.CommentsResponse
import com.dradavia.zoopix.android.network.api.response.LickersResponse
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds no fields, so no call depends on another or on the order of calls.
 */
object PostsRepository {
    @JvmStatic
    fun getPost(
        context: Context,
        userId: Int,
        petId: Int,
        postId: Int,
        source: String? = null
    ): Response<PostResponse>? {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // execute() blocks the calling thread until the server answers and throws on I/O failure
        // rather than returning, so this must run off the Android main thread.
        return service.getPost(userId, petId, postId, source).execute()
    }

    /**
     * offset defaults to 0 but comes before the required limit, so Kotlin callers can skip it only
     * by naming limit; Java callers get no overloads and must pass every argument.
     */
    @JvmStatic
    fun getPosts(
        context: Context,
        userId: Int,
        petId: Int,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<PostsResponse>? {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // Only the timeline of pagination is sent; with pagination = null and limit = 20 the
        // request goes out with offset 0, limit 20 and a null timeline.
        return service.getPosts(userId, petId, offset, limit, pagination?.timeline).execute()
    }

    @JvmStatic
    fun like(context: Context, userId: Int, petId: Int, postId: Int): Response<Unit> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        return service.like(userId, petId, postId).execute()
    }

    @JvmStatic
    fun unlike(context: Context, userId: Int, petId: Int, postId: Int): Response<Unit> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // Unlicking maps to the endpoint's dislike call; the body is Unit, so only the status code
        // tells the outcome.
        return service.dislike(userId, petId, postId).execute()
    }

    @JvmStatic
    fun getPostLicks(
        context: Context,
        userId: Int,
        petId: Int,
        postId: Int,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<LickersResponse> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        return service.getPostLicks(userId, petId, postId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getPostComments(
        context: Context,
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int?,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<CommentsResponse> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // commentId is nullable here and passed through unchanged, unlike the reply and
        // comment-lick methods, where it is required.
        return service.getPostComments(
            userId,
            petId,
            postId,
            commentId,
            offset,
            limit,
            pagination?.timeline
        ).execute()
    }

    @JvmStatic
    fun lickComment(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        commentId: Int
    ): Response<Unit> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        return service.likeComment(posterPetOwnerId, posterPetId, postId, commentId).execute()
    }

    @JvmStatic
    fun unlickComment(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        commentId: Int
    ): Response<Unit> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        return service.dislikeComment(posterPetOwnerId, posterPetId, postId, commentId).execute()
    }

    @JvmStatic
    fun comment(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        comment: String
    ): Response<CommentResponse> {
        // Uses the multipart service rather than the plain one, as replyComment does, and wraps
        // the text in CommentRequest.
        val service = ServiceGenerator.createMultipartService(
            context,
            PostsEndpoint::class.java
        )
        return service.comment(posterPetOwnerId, posterPetId, postId, CommentRequest(comment)).execute()
    }

    @JvmStatic
    fun getCommentLicks(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        commentId: Int,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<LickersResponse> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // Pages with the same offset, limit and timeline arguments as getPostLicks.
        return service.getCommentLicks(
            posterPetOwnerId,
            posterPetId,
            postId,
            commentId,
            offset,
            limit,
            pagination?.timeline
        ).execute()
    }

    /**
     * As with lickComment and unlickComment, success shows only in the status code of the Unit
     * response.
     */
    @JvmStatic
    fun deleteComment(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        commentId: Int
    ): Response<Unit> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        return service.deleteComment(posterPetOwnerId, posterPetId, postId, commentId).execute()
    }

    @JvmStatic
    fun getPostCommentReplies(
        context: Context,
        userId: Int,
        petId: Int,
        postId: Int,
        commentId: Int,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<CommentsResponse> {
        val service = ServiceGenerator.createService(
            context,
            PostsEndpoint::class.java
        )
        // Replies page like top-level comments, but commentId is required and names the parent
        // comment.
        return service.getPostCommentReplies(
            userId,
            petId,
            postId,
            commentId,
            offset,
            limit,
            pagination?.timeline
        ).execute()
    }

    @JvmStatic
    fun replyComment(
        context: Context,
        posterPetOwnerId: Int,
        posterPetId: Int,
        postId: Int,
        parentCommentId: Int,
        comment: String
    ): Response<CommentResponse> {
        val service = ServiceGenerator.createMultipartService(
            context,
            PostsEndpoint::class.java
        )
        // The parent comment id travels inside the request body next to the reply text, not among
        // the path arguments.
        return service.replyComment(posterPetOwnerId, posterPetId, postId, CommentReplyRequest(parentCommentId, comment))
            .execute()
    }

    /**
     * Unlike the other methods this does not block: it returns at once and reports the outcome
     * later through success or failure.
     */
    @JvmStatic
    fun deleteTag(
        context: Context,
        userId: Int,
        petId: Int,
        postId: Int,
        petPhotoTagId: Int,
        success: Function1<Response<Unit>, Unit>,
        failure: Function1<Throwable, Unit>
    ) {
        val request = ServiceGenerator.createService(context, PostsEndpoint::class.java)
            .deleteTag(
                userId, petId, postId, petPhotoTagId
            )

        // Only a 2xx response reaches success; any other response is parsed for a message below,
        // while transport errors go to failure unchanged.
        request.enqueue(onResponse = { response ->
            if (response.isSuccessful) {
                success(response)
            } else {
                // Error body is JSON whose "error" field holds another JSON object with the message
                response.errorBody()?.use { body ->
                    try {
                        // The body is read once here and closed by the enclosing use block.
                        val errorObject = JSONObject(body.string())
                        val error = errorObject.getString("error")
                        // For a body {"error":"{\"message\":\"Tag not found\"}"} this yields
                        // Exception("Tag not found"); getString also turns a nested object into
                        // text, so an object value parses the same way.
                        val message = JSONObject(error).getString("message")
                        failure(Exception(message))
                    } catch (ignore: Exception) {
                        // Any parse failure, such as a non-JSON body or a missing error or message
                        // key, falls back to the localized generic error text.
                        failure(
                            Exception(
                                context.getString(R.string.error_unexpected)
                            )
                        )
                    }
                }
            }
        }, onFailure = { t ->
            failure(t)
        })
    }
}
