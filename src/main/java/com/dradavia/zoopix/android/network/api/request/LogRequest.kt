package com.dradavia.zoopix.android.network.api.request

/**
 * Every field has a default, so LogRequest() is Info, timestamp 0, S3_upload_started, no message.
 */
class LogRequest(
        var level: LogLevel = LogLevel.Info,
        time: Long = 0,
        var event: Event = Event.S3_upload_started,
        data: LogMessage? = null
) {
    // The callers name them time and data; they go out as timestamp and message.
    var timestamp: Long = time
    var message: LogMessage? = data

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

    /**
     * Each field is optional and stays null when unset.
     */
    @Suppress("unused")
    class LogMessage(
            requestId: String? = null,
            assetName: String? = null,
            errorMessage: String? = null
    ) {
        // The upload's file name is its key, and the asset name its mime type.
        var key: String? = requestId
        var mimeType: String? = assetName
        var error: String? = errorMessage
    }
}
