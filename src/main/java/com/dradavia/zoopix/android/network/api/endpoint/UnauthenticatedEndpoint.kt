/*
 * Declares Retrofit reads under the unauthenticated/ prefix that fetch a pet profile, a post, a
 * pet-show post or a zootivity by a hash string instead of numeric ids. Each hash is
 * percent-encoded into a single path segment, and nothing is sent until the returned Call is
 * executed or enqueued.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import com.dradavia.zoopix.android.network.api.response.ZootivityResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface UnauthenticatedEndpoint {

    @GET("unauthenticated/pet/{hash}")
    fun getPet(
            @Path("hash") hash: String
    ): Call<ProfileResponse>

    @GET("unauthenticated/post/{hash}")
    fun getPost(
            @Path("hash") hash: String
    ): Call<PostResponse>

    @GET("unauthenticated/petshow-post/{hash}")
    fun getPetShowPost(
        @Path("hash") hash: String
    ): Call<PostResponse>

    @GET("unauthenticated/zootivity/{hash}")
    fun getZootivity(
            @Path("hash") hash: String
    ): Call<ZootivityResponse>
}
