/*
 * Describes a log entry made of a level, a time, an event and an optional nested message. The Gson
 * names write time as "timestamp" and data as "message". Inside LogMessage, requestId is written
 * as "key", assetName as "mimeType" and errorMessage as "error". Every field has a default, so a
 * bare LogRequest() is an Info S3_upload_started entry at time 0 with no message.
 */
package com.dradavia.zoopix.android.network.api.request

import com.google.gson.annotations.SerializedName

class LogRequest(
        var level: LogLevel = LogLevel.Info,
        @SerializedName("timestamp") var time: Long = 0,
        var event: Event = Event.S3_upload_started,
        @SerializedName("message") var data: LogMessage? = null
) {

    enum class LogLevel {
        Info,
        Error;
    }

    enum class Event {
        S3_upload_started,
        S3_upload_complete,
        S3_upload_error,
        Post_error_timeout,
        Post_server_error,
        SDK_startup_error;
    }

    @Suppress("unused")
    class LogMessage(
            @SerializedName("key") var requestId: String? = null,
            @SerializedName("mimeType") var assetName: String? = null,
            @SerializedName("error") var errorMessage: String? = null
    )
}
