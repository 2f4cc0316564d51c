/*
 * Gender values, which Gson maps from the lowercase JSON strings male and female.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.annotations.SerializedName

enum class Gender {
    @SerializedName("male")
    Male,
    @SerializedName("female")
    Female
}
