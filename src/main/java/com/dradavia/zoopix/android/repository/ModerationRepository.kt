/*
 * Performs moderation actions: reporting posts and users, blocking, unblocking, listing blocked
 * users and checking a user's block status. Each function creates a fresh ModerationEndpoint
 * through ServiceGenerator and runs its Retrofit call synchronously with execute(). The caller
 * receives the raw Response and reads success, body and error codes itself. Because the call
 * blocks on the network, callers must run it off the Android main thread.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.ModerationEndpoint
import com.dradavia.zoopix.android.network.api.request.ReportRequest
import com.dradavia.zoopix.android.network.api.response.BlockStatusResponse
import com.dradavia.zoopix.android.network.api.response.PetsResponse

import kotlin.jvm.JvmStatic

import retrofit2.Response

@Suppress("unused")
object ModerationRepository {
    /**
     * postId is passed to the endpoint separately from the body. The ReportRequest is built
     * positionally from reason, the optional description and petId, in that order.
     */
    @JvmStatic
    fun reportPost(context: Context, postId: Int, reason: String,
                   description: String?, petId: Int): Response<Unit>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .reportPost(
                        postId,
                        ReportRequest(
                                reason,
                                description,
                                petId
                        )
                ).execute()
    }

    /**
     * Has the same report shape as reportPost but targets a user id, and petId is still sent in
     * the request.
     */
    @JvmStatic
    fun reportUser(context: Context, userId: Int, reason: String,
                   description: String?, petId: Int): Response<Unit>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .reportUser(
                        userId,
                        ReportRequest(
                                reason,
                                description,
                                petId
                        )
                ).execute()
    }

    @JvmStatic
    fun blockUser(context: Context, userId: Int): Response<Unit>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .blockUser(userId).execute()
    }

    @JvmStatic
    fun unblockUser(context: Context, userId: Int): Response<Unit>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .unblockUser(userId).execute()
    }

    @JvmStatic
    fun getBlockedUsers(context: Context, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PetsResponse>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .getBlockedUsers(offset, limit, pagination?.timeline).execute()
    }

    @JvmStatic
    fun getBlockStatus(context: Context, userId: Int): Response<BlockStatusResponse>? {
        return ServiceGenerator.createService(context, ModerationEndpoint::class.java)
                .getBlockStatus(userId).execute()
    }
}
