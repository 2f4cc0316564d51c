/*
 * User with an id mapped from "_id" by Gson and a username.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("_id") var id: Int
) {
    /**
     * Must be set before it is read, or access throws.
     */
    lateinit var username: String
}
