/*
 * Declares Retrofit calls for blocking, unblocking, checking and listing blocked users and for
 * reporting users or posts, all under users/me/moderation.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.ReportRequest
import com.dradavia.zoopix.android.network.api.response.BlockStatusResponse
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ModerationEndpoint {
    @POST("users/me/moderation/users/{userId}/block")
    fun blockUser(@Path("userId") userId: Int): Call<Unit>

    /**
     * Uses the same path as blockUser, and only the DELETE method tells the two calls apart.
     */
    @DELETE("users/me/moderation/users/{userId}/block")
    fun unblockUser(@Path("userId") userId: Int): Call<Unit>

    @GET("users/me/moderation/blocked/users/{userId}")
    fun getBlockStatus(@Path("userId") userId: Int): Call<BlockStatusResponse>

    /**
     * Retrofit leaves out a null query value, so offset 20, limit 10 and a null timeline request
     * blocked/users?offset=20&limit=10.
     */
    @GET("users/me/moderation/blocked/users")
    fun getBlockedUsers(
            @Query("offset") offset: Int,
            @Query("limit") limit: Int,
            @Query("time_line") timeline: String?
    ): Call<PetsResponse>

    @POST("users/me/moderation/users/{userId}/report")
    fun reportUser(@Path("userId") userId: Int, @Body reason: ReportRequest): Call<Unit>

    /**
     * The Path annotation decides the slot, so the argument named userId fills {postId}.
     */
    @POST("users/me/moderation/posts/{postId}/report")
    fun reportPost(@Path("postId") userId: Int, @Body reason: ReportRequest): Call<Unit>
}
