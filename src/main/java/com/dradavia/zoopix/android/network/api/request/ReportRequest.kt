/*
 * Groups a required reason, an optional description and a required integer pet id.
 */
package com.dradavia.zoopix.android.network.api.request

class ReportRequest(
        var reason: String,
        var description: String?,
        var petId: Int
)
