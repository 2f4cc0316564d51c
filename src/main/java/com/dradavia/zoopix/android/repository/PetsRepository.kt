/*
 * Provides pet profile, username and follower lookups against PetsEndpoint, mixing two calling
 * styles. getPet, validateUsername and the follower lists block on execute() and return the
 * Response, so they belong off the main thread and report transport failures as IOException.
 * getProfile and getProfileByUsername instead hand the call to the project's enqueue extension and
 * report the outcome through onSuccess or onError, returning nothing. Each method builds its own
 * service from ServiceGenerator, and no state is shared between them.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.UsernameValidation
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.PetsEndpoint
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.network.api.response.PetResponse
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import java.io.IOException
import retrofit2.Response

object PetsRepository {
    @JvmStatic
    fun getPet(context: Context, userId: Int, petId: Int, source: String? = null): Response<PetResponse> {
        // source defaults to null and is forwarded unchanged, so callers that omit it send a null
        // source.
        return ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .getPet(userId, petId, source)
            .execute()
    }

    @JvmStatic
    fun getProfile(context: Context, userId: Int, petId: Int, source: String? = null, onSuccess: (Response<ProfileResponse>) -> Unit, onError: (Throwable) -> Unit) {
        // The two lambdas only forward their values: the Response goes to onSuccess and the
        // Throwable to onError, so callers receive exactly what enqueue reports.
        ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .getProfile(userId, petId, source)
            .enqueue(
                { response ->
                    onSuccess(response)
                },
                { throwable ->
                    onError(throwable)
                }
            )
    }

    @JvmStatic
    fun getProfileByUsername(context: Context, username: String, onSuccess: (Response<ProfileResponse>) -> Unit, onError: (Throwable) -> Unit) {
        // Uses the same forwarding as getProfile but looks the profile up by username alone,
        // without user or pet ids.
        ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .getProfileByUsername(username)
            .enqueue(
                { response ->
                    onSuccess(response)
                },
                { throwable ->
                    onError(throwable)
                }
            )
    }

    @JvmStatic
    @Throws(IOException::class)
    fun validateUsername(context: Context, username: String): Response<UsernameValidation>? {
        // Only this method in the object declares @Throws, so Java callers see the IOException
        // from execute() as a checked exception here.
        return ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .validateUsername(username)
            .execute()
    }

    @JvmStatic
    fun getFollowing(context: Context, userId: Int, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<FollowersResponse> {
        // The user and pet ids select the profile; offset, limit and the Pagination timeline,
        // which is null when pagination is null, page the list.
        return ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .getFollowing(userId, petId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getFollowers(context: Context, userId: Int, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<FollowersResponse> {
        // Takes the same arguments as getFollowing but calls the followers endpoint.
        return ServiceGenerator.createService(context, PetsEndpoint::class.java)
            .getFollowers(userId, petId, offset, limit, pagination?.timeline)
            .execute()
    }
}
