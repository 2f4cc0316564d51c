/*
 * Holds one boolean, isPetPrivate, which must be given at construction but stays mutable.
 */
package com.dradavia.zoopix.android.network.api.request

class PrivacyRequest(var isPetPrivate: Boolean)
