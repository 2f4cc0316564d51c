/*
 * Declares one Retrofit POST to "logs/" that sends a LogRequest as the body and discards the
 * reply.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.LogRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LoggingEndpoint {
    @POST("logs/")
    fun logEvent(@Body logRequest: LogRequest): Call<Unit>
}
