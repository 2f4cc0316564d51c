/*
 * Groups five mutable user strings to send in a request.
 */
package com.dradavia.zoopix.android.network.api.request

class UserRequest(
    var name: String,
    var email: String,
    var password: String,
    var type: String,
    var device: String
) {

    companion object {
        /**
         * type is a plain String, and UserType.value gives its two defined spellings.
         */
        enum class UserType(val value: String) {
            PET_OWNER("pet_owner"),
            BUSINESS_OWNER("business_owner")
        }
    }
}
