/*
 * Declares Retrofit requests for reading a pet, its profile and its follower lists, and for
 * checking whether a username exists. Retrofit builds the implementation, and each method only
 * returns a Call that does nothing until the caller executes or enqueues it. Most pets are
 * addressed by owner user id plus pet id in the path; the two username requests use the username
 * instead.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.model.UsernameValidation
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.network.api.response.PetResponse
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PetsEndpoint {
    /**
     * When source is left at its default null, Retrofit drops the source query parameter, so the
     * URL is just users/3/pets/7.
     */
    @GET("users/{userId}/pets/{petId}")
    fun getPet(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Query("source") source: String? = null
    ) : Call<PetResponse>

    @GET("users/{userId}/pets/{petId}/profile")
    fun getProfile(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Query("source") source: String? = null
    ): Call<ProfileResponse>

    @GET("pets/username/{username}/profile")
    fun getProfileByUsername(
        @Path("username") username: String
    ): Call<ProfileResponse>

    @GET("pets/username/{username}/exists")
    fun validateUsername(
        @Path("username") username: String
    ): Call<UsernameValidation>

    /**
     * Pages by offset and limit, and a null timeLine leaves time_line out of the URL; getFollowing
     * below takes the same arguments.
     */
    @GET("users/{userId}/pets/{petId}/followers")
    fun getFollowers(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<FollowersResponse>

    @GET("users/{userId}/pets/{petId}/following")
    fun getFollowing(
        @Path("userId") userId: Int,
        @Path("petId") petId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<FollowersResponse>
}
