/*
 * Holds chat and existence flags for one pet; all three flags default to true.
 */
package com.dradavia.zoopix.android.model

class PetStatus(var petId: Int = 0) {

    var chatEnabled: Boolean = true
    var canReceiveMessages: Boolean = true
    var petExists: Boolean = true
}
