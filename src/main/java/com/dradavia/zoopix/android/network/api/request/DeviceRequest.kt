/*
 * Holds required platform and token strings plus an optional pet id that defaults to null.
 */
package com.dradavia.zoopix.android.network.api.request

class DeviceRequest(
    var platform: String,
    var token: String,
    var petId: Int? = null
)
