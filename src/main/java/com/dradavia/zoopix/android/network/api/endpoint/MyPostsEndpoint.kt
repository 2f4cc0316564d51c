/*
 * Declares the Retrofit calls for a pet's own posts: listing posts and the feed, publishing,
 * deleting posts and comments, and editing a post. Each method returns an unexecuted Call, and
 * bodies are serialized and parsed by the converter configured on the Retrofit instance.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.PostRequest
import com.dradavia.zoopix.android.network.api.request.UpdatePostRequest
import com.dradavia.zoopix.android.network.api.request.UpdateTagPostRequest
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MyPostsEndpoint {
    @GET("users/me/pets/{petId}/posts")
    fun getPosts(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PostsResponse>

    /**
     * Takes the same paging parameters as getPosts, and only the last path segment differs. A null
     * timeline is left out.
     */
    @GET("users/me/pets/{petId}/feed")
    fun getFeed(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PostsResponse>

    @POST("users/me/pets/{petId}/posts/new")
    fun publishPost(@Path("petId") petId: Int, @Body postRequest: PostRequest): Call<PostResponse>

    /**
     * deleteComment and deletePost return Call<Unit>, so callers get only the outcome, not a
     * parsed body.
     */
    @DELETE("users/me/pets/{petId}/posts/{postId}/comments/{commentId}")
    fun deleteComment(@Path("petId") petId: Int, @Path("postId") postId: Int, @Path("commentId") commentId: Int): Call<Unit>

    @DELETE("users/me/pets/{petId}/posts/{postId}")
    fun deletePost(@Path("petId") petId: Int, @Path("postId") postId: Int): Call<Unit>

    /**
     * updatePostTitle and updatePostTags PUT to the same post path and differ only in the body
     * object serialized, UpdatePostRequest or UpdateTagPostRequest.
     */
    @PUT("users/me/pets/{petId}/posts/{postId}")
    fun updatePostTitle(@Path("petId") petId: Int, @Path("postId") postId: Int, @Body title: UpdatePostRequest): Call<PostResponse>

    @PUT("users/me/pets/{petId}/posts/{postId}")
    fun updatePostTags(@Path("petId") petId: Int, @Path("postId") postId: Int, @Body petPhotoTags: UpdateTagPostRequest): Call<PostResponse>
}
