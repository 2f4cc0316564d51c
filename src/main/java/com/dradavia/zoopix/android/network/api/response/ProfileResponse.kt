/*
 * Gson fills profile from the JSON key "data"; reading it while unset throws.
 */
package com.dradavia.zoopix.android.network.api.response

import com.google.gson.annotations.SerializedName
import com.dradavia.zoopix.android.model.Profile

class ProfileResponse {
    @SerializedName("data")
    lateinit var profile: Profile
}
