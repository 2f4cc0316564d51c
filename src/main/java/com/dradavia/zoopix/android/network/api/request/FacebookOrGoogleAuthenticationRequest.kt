/*
 * Holds a single non-null device string and no other data.
 */
package com.dradavia.zoopix.android.network.api.request

class FacebookOrGoogleAuthenticationRequest(var device: String)
