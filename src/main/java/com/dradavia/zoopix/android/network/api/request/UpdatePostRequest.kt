/*
 * Carries a nullable title plus two nullable URLs that default to null.
 */
package com.dradavia.zoopix.android.network.api.request

class UpdatePostRequest(
        var title: String?,
        var needsLoveURL: String? = null,
        var zoopermartURL: String? = null
)
