/*
 * Wraps one mutable string of pet photo tags to send in a request.
 */
package com.dradavia.zoopix.android.network.api.request

class UpdateTagPostRequest(var petPhotoTags: String)
