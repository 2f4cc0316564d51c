/*
 * Collects post fields that are set one by one after construction and are null until assigned.
 * Only imageWidth and imageHeight are non-null, and both start at 0.
 */
package com.dradavia.zoopix.android.network.api.request

@Suppress("unused")
class PostRequest {

    var title: String? = null

    var audio: Boolean? = null

    var category: String? = null

    var petPhotoTags: String? = null

    var zoopermartURL: String? = null

    var needsLoveURL: String? = null

    var mediaKey: String? = null

    var mimeType: String? = null

    var imageWidth = 0

    var imageHeight = 0

    var mediaThumbKey: String? = null
}
