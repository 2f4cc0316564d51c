/*
 * Loads a single post, pet profile, pet show post or zootivity by its hash string. Each call gets
 * a new UnauthenticatedEndpoint from ServiceGenerator.createService. Every call blocks on
 * execute() and hands back the Retrofit Response, so checking the status and body is left to the
 * caller, which must stay off the main thread.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context

import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.UnauthenticatedEndpoint
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import com.dradavia.zoopix.android.network.api.response.ZootivityResponse

import retrofit2.Response

@Suppress("unused")
object UnauthenticatedRepository {

    /**
     * getPost and getPetShowPost both return a PostResponse and differ only in which endpoint
     * method receives the hash.
     */
    @JvmStatic
    fun getPost(context: Context, hash: String): Response<PostResponse>? {
        val unAuthEndPoint: UnauthenticatedEndpoint = ServiceGenerator.createService(context, UnauthenticatedEndpoint::class.java)
        return unAuthEndPoint.getPost(hash).execute()
    }

    /**
     * The pet comes back as a ProfileResponse, not a pet-specific response type.
     */
    @JvmStatic
    fun getPet(context: Context, hash: String): Response<ProfileResponse>? {
        val unAuthEndPoint: UnauthenticatedEndpoint = ServiceGenerator.createService(context, UnauthenticatedEndpoint::class.java)
        return unAuthEndPoint.getPet(hash).execute()
    }

    @JvmStatic
    fun getPetShowPost(context: Context, hash: String): Response<PostResponse>? {
        val unAuthEndPoint: UnauthenticatedEndpoint = ServiceGenerator.createService(context, UnauthenticatedEndpoint::class.java)
        return unAuthEndPoint.getPetShowPost(hash).execute()
    }

    /**
     * The hash is passed unchanged, and the reply is a ZootivityResponse.
     */
    @JvmStatic
    fun getZootivity(context: Context, hash: String): Response<ZootivityResponse>? {
        val unAuthEndPoint: UnauthenticatedEndpoint = ServiceGenerator.createService(context, UnauthenticatedEndpoint::class.java)
        return unAuthEndPoint.getZootivity(hash).execute()
    }
}
