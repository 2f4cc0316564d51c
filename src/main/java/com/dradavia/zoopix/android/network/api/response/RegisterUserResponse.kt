/*
 * Holds one mutable Boolean, isEmailVerified, which the constructor requires.
 */
package com.dradavia.zoopix.android.network.api.response

class RegisterUserResponse (
    var isEmailVerified: Boolean
)
