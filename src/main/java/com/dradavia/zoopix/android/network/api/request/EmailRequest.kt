/*
 * Holds one email string, which may be null and can be reassigned.
 */
package com.dradavia.zoopix.android.network.api.request

class EmailRequest(var email: String?)
