/*
 * Lists award levels; Gson matches each to the lowercase string in its annotation.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.annotations.SerializedName

enum class AwardType {
    @SerializedName("gold") Gold,
    @SerializedName("silver") Silver,
    @SerializedName("bronce") Bronze,
    @SerializedName("top10") Top10,
}
