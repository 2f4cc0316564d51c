package com.dradavia.zoopix.android.network.api.response

/**
 * We extract if the email was sent or not.
 */
data class EmailConfirmation(var isEmailSent: Boolean)
