package com.dradavia.zoopix.android.network.api.response

import com.google.gson.annotations.SerializedName

/**
 * We get a list of business types.
 */
class BusinessTypesResponse {
    /**
     * lateinit: reading it before it is filled throws UninitializedPropertyAccessException.
     */
    @SerializedName("data")
    lateinit var businessTypes: MutableList<String>
}
