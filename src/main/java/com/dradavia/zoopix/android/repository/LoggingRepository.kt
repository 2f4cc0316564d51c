/*
 * Reports upload, post-submission and SDK-startup events to a server logging endpoint. Each
 * function builds a LogRequest from a level, the current time, an event constant and a LogMessage.
 * It then creates a LoggingEndpoint through ServiceGenerator and runs the call synchronously with
 * execute(), returning the raw Retrofit Response. Because execute() blocks on the network, callers
 * must run these functions off the Android main thread. Transport failures surface as an
 * IOException thrown from execute(), while HTTP error codes come back inside the Response for the
 * caller to inspect.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context

import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.LoggingEndpoint
import com.dradavia.zoopix.android.network.api.request.LogRequest

import java.util.Calendar

import kotlin.jvm.JvmStatic

import retrofit2.Response

@Suppress("unused")
object LoggingRepository {
    /**
     * Logs an Info-level upload-start event. The file name is sent as requestId, and the MIME type
     * is carried in the assetName field rather than a field of its own.
     */
    @JvmStatic
    fun logUploadedStartedEvent(context: Context, fileName: String, mimeType: String): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Info,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.S3_upload_started,
                        data = LogRequest.LogMessage(
                                requestId = fileName,
                                assetName = mimeType
                        )
                )).execute()
    }

    /**
     * Logs an Info-level upload-complete event identified only by the file name. Every LogMessage
     * field not named here keeps the default LogMessage declares.
     */
    @JvmStatic
    fun logUploadCompleteEvent(context: Context, fileName: String): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Info,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.S3_upload_complete,
                        data = LogRequest.LogMessage(
                                requestId = fileName
                        )
                )).execute()
    }

    /**
     * Logs an Error-level upload failure. errorMessage is passed through as is, null included, so
     * a caller without exception text can still record the failure.
     */
    @JvmStatic
    fun logS3ErrorEvent(context: Context, fileName: String, errorMessage: String?): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Error,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.S3_upload_error,
                        data = LogRequest.LogMessage(
                                requestId = fileName,
                                errorMessage = errorMessage
                        )
                )).execute()
    }

    /**
     * Logs an Error-level post timeout identified only by the file name. Unlike the other error
     * functions, it takes no message text.
     */
    @JvmStatic
    fun logTimeoutErrorEvent(context: Context, fileName: String): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Error,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.Post_error_timeout,
                        data = LogRequest.LogMessage(
                                requestId = fileName
                        )
                )).execute()
    }

    /**
     * Logs an Error-level server failure while posting, carrying the file name and an optional
     * message. It has the same shape as logS3ErrorEvent, but with a different event constant.
     */
    @JvmStatic
    fun logPostErrorEvent(context: Context, fileName: String, errorMessage: String?): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Error,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.Post_server_error,
                        data = LogRequest.LogMessage(
                                requestId = fileName,
                                errorMessage = errorMessage
                        )
                )).execute()
    }

    /**
     * Logs an SDK startup error. This is the only function here that accepts a null fileName, in
     * which case requestId is sent as null.
     */
    @JvmStatic
    fun logSDKInitErrorEvent(context: Context, fileName: String?, errorMessage: String?): Response<Unit> {
        return ServiceGenerator.createService(context, LoggingEndpoint::class.java)
                .logEvent(LogRequest(
                        level = LogRequest.LogLevel.Error,
                        time = Calendar.getInstance().time.time,
                        event = LogRequest.Event.SDK_startup_error,
                        data = LogRequest.LogMessage(
                                requestId = fileName,
                                errorMessage = errorMessage
                        )
                )).execute()
    }
}
