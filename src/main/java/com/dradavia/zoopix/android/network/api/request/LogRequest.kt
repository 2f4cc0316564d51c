package com.dradavia.zoopix.android.network.api.request

/**
 * Every field has a default, so LogRequest() is Info, timestamp 0, S3_upload_started, no message.
 */
class LogRequest(
        var level: LogLevel = LogLevel.Info,
        var timestamp: Long = 0,
        var event: Event = Event.S3_upload_started,
        var message: LogMessage? = null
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

    /**
     * Each field is optional and stays null when unset.
     */
    @Suppress("unused")
    class LogMessage(
            var key: String? = null,
            var mimeType: String? = null,
            var error: String? = null
    )
}
