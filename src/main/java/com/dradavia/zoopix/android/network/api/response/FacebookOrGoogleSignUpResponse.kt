package com.dradavia.zoopix.android.network.api.response

/**
 * Holds the user profile or the user error returned by the server
 * for a Facebook or Google sign-up.
 */
class FacebookOrGoogleSignUpResponse {
    /**
     * Both fields are nullable; either, both or neither may be set.
     */
    var error: ApiError? = null
    var profile: ProfileToConfirm? = null
}
