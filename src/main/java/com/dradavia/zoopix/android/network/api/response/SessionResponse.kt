/*
 * Holds session fields; token, type, pets, provider and role are lateinit and throw if read before
 * being set, while the rest have defaults.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.User

class SessionResponse {
    companion object {
        const val BUSINESS_OWNER = "business_owner"
        const val PET_OWNER = "pet_owner"
    }

    lateinit var token: String
    var sendbirdToken: String = ""
    lateinit var type: String

    var chatEnabled: Boolean = false
    lateinit var pets: List<Pet>
    lateinit var provider: String
    lateinit var role: String
    var petLastInteractedId: Long = 0L
    var agreedPromise: Boolean = false
    /**
     * Nullable, so callers must handle a missing user.
     */
    var user: User? = null
}
