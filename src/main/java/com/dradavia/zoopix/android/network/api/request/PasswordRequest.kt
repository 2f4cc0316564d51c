/*
 * Carries the old, new and confirmation password strings, all required and non-null.
 */
package com.dradavia.zoopix.android.network.api.request

class PasswordRequest(
        var oldPassword: String,
        var newPassword: String,
        var confirmPassword: String
)
