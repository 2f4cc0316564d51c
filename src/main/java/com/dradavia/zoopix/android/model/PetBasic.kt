/*
 * Shared pet fields with defaults. The class is abstract so each subclass supplies its id and its
 * own Parcelable writing.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcelable

abstract class PetBasic : Parcelable {
    abstract var id: Int
    var name: String = ""
    var username: String = ""
    var avatar: Avatar? = null
    var breed: String? = null
    var species: String? = null
    var isPetVerified: Boolean = false

    var showPetMemorial: Boolean = false
    var petGuardian: String? = null
    var isPetRescued: Boolean = false
    var followingStatus: String? = null
}
