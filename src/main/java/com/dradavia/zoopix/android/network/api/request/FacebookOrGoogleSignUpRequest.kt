/*
 * Groups device, name and type strings, none of which may be null.
 */
package com.dradavia.zoopix.android.network.api.request

class FacebookOrGoogleSignUpRequest(
        var device: String,
        var name: String,
        var type: String
)
