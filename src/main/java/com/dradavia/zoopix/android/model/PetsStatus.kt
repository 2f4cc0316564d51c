/*
 * Gson fills chat flags and per-pet statuses here; keys missing from the JSON keep these defaults.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.annotations.SerializedName

class PetsStatus {
    var canChat = false

    @SerializedName("zooChatEnabled")
    var zooChatFeatureEnabled = false

    var petsStatus = ArrayList<PetStatus>()

}
