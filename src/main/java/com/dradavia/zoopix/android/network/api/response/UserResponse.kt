package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.User
import com.google.gson.annotations.SerializedName

/**
 * The account as the server returns it after a change; the JSON key "data" fills user.
 */
class UserResponse {
    @SerializedName("data")
    var user: User? = null
}
