/*
 * Declares Retrofit requests for a pet's posts and what hangs off a post: likes, comments,
 * replies, comment likes and photo tags. Paths nest user id, pet id and post id, plus a comment id
 * for comment actions. List calls page with offset and limit and take an optional time_line, which
 * is left out of the URL when null. Write actions return Call<Unit>, so callers learn the outcome
 * only from the HTTP status. Nothing is sent until the returned Call is executed or enqueued.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.CommentReplyRequest
import com.dradavia.zoopix.android.network.api.request.CommentRequest
import com.dradavia.zoopix.android.network.api.response.CommentResponse
import com.dradavia.zoopix.android.network.api.response.CommentsResponse
import com.dradavia.zoopix.android.network.api.response.LickersResponse
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PostsEndpoint {
    @GET("users/{userId}/pets/{petId}/posts")
    fun getPosts(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>

    @GET("users/{userId}/pets/{petId}/posts/{postId}")
    fun getPost(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int,
        @Query("source") source: String? = null
    ): Call<PostResponse>

    @GET("users/{userId}/pets/{petId}/posts/{postId}/likes")
    fun getPostLicks(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<LickersResponse>

    /**
     * anchorCommentId is sent as comment_id only when it is non-null; with null the request is the
     * plain paged list, such as offset=0&limit=20.
     */
    @GET("users/{userId}/pets/{petId}/posts/{postId}/comments")
    fun getPostComments(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int,
        @Query("comment_id") anchorCommentId: Int?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<CommentsResponse>

    /**
     * Replies come back as the same CommentsResponse type as top-level comments, scoped by the
     * parent commentId in the path.
     */
    @GET("users/{userId}/pets/{petId}/posts/{postId}/comments/{commentId}/replies")
    fun getPostCommentReplies(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<CommentsResponse>

    /**
     * like and dislike hit the same URL and differ only in HTTP method: POST adds the like and
     * DELETE removes it.
     */
    @POST("users/{userId}/pets/{petId}/posts/{postId}/likes")
    fun like(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int
    ): Call<Unit>

    @DELETE("users/{userId}/pets/{petId}/posts/{postId}/likes")
    fun dislike(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int
    ): Call<Unit>

    /**
     * The URL placeholders here are named for the commenter, while the Kotlin parameters are still
     * userId and petId, so whatever ids the caller passes fill the first two path segments;
     * dislikeComment below uses the identical path with DELETE.
     */
    @POST("users/{commenterUserId}/pets/{commenterPetId}/posts/{postId}/comments/{commentId}/like")
    fun likeComment(
        @Path("commenterUserId") userId: Int,
        @Path("commenterPetId") petId: Int,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int
    ): Call<Unit>

    @DELETE("users/{commenterUserId}/pets/{commenterPetId}/posts/{postId}/comments/{commentId}/like")
    fun dislikeComment(
        @Path("commenterUserId") userId: Int,
        @Path("commenterPetId") petId: Int,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int
    ): Call<Unit>

    @GET("users/{posterPetOwnerId}/pets/{posterPetId}/posts/{postId}/comments/{commentId}/likes")
    fun getCommentLicks(
        @Path("posterPetOwnerId") userId: Int,
        @Path("posterPetId") petId: Int,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<LickersResponse>

    /**
     * comment and replyComment POST to the same URL, and the two requests differ only in the
     * serialized body: CommentRequest here, CommentReplyRequest in replyComment.
     */
    @POST("users/{posterPetOwnerId}/pets/{posterPetId}/posts/{postId}/comments")
    fun comment(
        @Path("posterPetOwnerId") userId: Int,
        @Path("posterPetId") petId: Int,
        @Path("postId") postId: Int,
        @Body comment: CommentRequest
    ): Call<CommentResponse>

    @POST("users/{posterPetOwnerId}/pets/{posterPetId}/posts/{postId}/comments")
    fun replyComment(
            @Path("posterPetOwnerId") userId: Int,
            @Path("posterPetId") petId: Int,
            @Path("postId") postId: Int,
            @Body reply: CommentReplyRequest
    ): Call<CommentResponse>

    @DELETE("users/{posterPetOwnerId}/pets/{posterPetId}/posts/{postId}/comments/{commentId}")
    fun deleteComment(
        @Path("posterPetOwnerId") userId: Int,
        @Path("posterPetId") petId: Int,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int
    ): Call<Unit>

    /**
     * The leading slash makes Retrofit resolve this path against the host root instead of
     * appending it to the base URL's path, so any path in the base URL is dropped and /api/... is
     * used exactly as written.
     */
    @DELETE("/api/users/{userId}/pets/{petId}/posts/{postId}/pet_photo_tag/{petPhotoTagId}")
    fun deleteTag(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Path("postId") postId: Int,
        @Path("petPhotoTagId") petPhotoTagId: Int
    ): Call<Unit>
}
