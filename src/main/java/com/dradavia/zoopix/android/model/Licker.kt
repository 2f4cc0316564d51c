/*
 * A pet that liked something, built on PetBasic, whose id Gson fills from likerPetId; it is
 * parcelled as id, name, username and following status.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

open class Licker(
        @SerializedName("likerPetId")
        override var id: Int) : PetBasic() {

    /**
     * name and username fall back to empty strings when the parcel holds null, while
     * followingStatus may stay null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        name = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        followingStatus = parcel.readString()
    }

    /**
     * The write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeString(followingStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Licker> {
        override fun createFromParcel(parcel: Parcel): Licker {
            return Licker(parcel)
        }

        override fun newArray(size: Int): Array<Licker?> {
            return arrayOfNulls(size)
        }
    }
}
