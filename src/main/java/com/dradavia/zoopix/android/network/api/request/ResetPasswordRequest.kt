/*
 * Holds one non-null email string that must be given at construction.
 */
package com.dradavia.zoopix.android.network.api.request

class ResetPasswordRequest(var email: String)
