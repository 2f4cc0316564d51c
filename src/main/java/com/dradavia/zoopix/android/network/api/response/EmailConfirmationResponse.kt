package com.dradavia.zoopix.android.network.api.response

/**
 * We get an email confirmation.
 */
class EmailConfirmationResponse(data: EmailConfirmation) : DataResponse<EmailConfirmation>(data)
