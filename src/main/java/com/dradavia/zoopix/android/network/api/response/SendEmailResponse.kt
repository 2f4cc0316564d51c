/*
 * Holds one mutable Boolean, emailSent, which the constructor requires.
 */
package com.dradavia.zoopix.android.network.api.response

class SendEmailResponse(var emailSent: Boolean)
