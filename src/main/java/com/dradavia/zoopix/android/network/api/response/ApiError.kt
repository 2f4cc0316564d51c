package com.dradavia.zoopix.android.network.api.response

/**
 * [ApiError] is the JSON representation of an error coming from the Zoopix server.
 * It can be embedded in other classes.
 */
class ApiError(var name: String? = null, var message: String? = null)
