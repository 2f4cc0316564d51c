/*
 * Holds one device string, which may be null and can be reassigned.
 */
package com.dradavia.zoopix.android.network.api.request

class RefreshTokenRequest(var device: String?)
