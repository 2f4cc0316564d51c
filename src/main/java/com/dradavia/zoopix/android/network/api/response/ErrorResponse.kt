package com.dradavia.zoopix.android.network.api.response

/**
 * [ErrorResponse] represents a failed server response. It holds the
 * mapped [error], the [profile] to confirm and the [throwable] of the
 * call, if any.
 */
class ErrorResponse(var throwable: Throwable?) {

    /**
     * -1 means no status was set; real HTTP codes are never negative.
     */
    var statusCode: Int = -1
    var error: ApiError? = null
    var profile: ProfileToConfirm? = null

    override fun toString(): String {
        return "statusCode: $statusCode - error: $error - profile: $profile - throwable: ${throwable?.message}"
    }
}
