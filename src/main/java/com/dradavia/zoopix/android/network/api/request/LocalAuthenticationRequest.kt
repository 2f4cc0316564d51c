/*
 * Groups email, password and device strings, all non-null and mutable.
 */
package com.dradavia.zoopix.android.network.api.request

class LocalAuthenticationRequest(
        var email: String,
        var password: String,
        var device: String
)
