/*
 * Describes one follower profile on top of PetBasic, adding a public URL, an owner id, privacy and
 * business details. writeToParcel is an override, so PetBasic must declare it. The Parcel
 * constructor restores these fields along with the inherited name, username, verified, rescued and
 * following-status values. Reads and writes use one fixed order of eleven values, so a new field
 * must go at the same place on both sides.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Follower(
        @SerializedName("_id") override var id: Int): PetBasic() {
    var publicUrl: String = ""
    /**
     * -1 is kept when neither the JSON nor a parcel supplies an owner.
     */
    var ownerId: Int = -1
    var isPetPrivate: Boolean = false
    var isBusiness: Boolean = false
    var businessType: String? = null

    constructor(parcel: Parcel) : this(
            parcel.readInt()) {
        // Null strings come back as empty text, so publicUrl, name and username are not null after
        // unparcelling.
        publicUrl = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        ownerId = parcel.readInt()
        // Each boolean takes one byte, and any nonzero byte reads as true; the four are read in
        // the same order they are written.
        isPetPrivate = parcel.readByte() != 0.toByte()
        isPetVerified = parcel.readByte() != 0.toByte()
        isPetRescued = parcel.readByte() != 0.toByte()
        isBusiness = parcel.readByte() != 0.toByte()
        businessType = parcel.readString()
        followingStatus = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(publicUrl)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeInt(ownerId)
        parcel.writeByte(if (isPetPrivate) 1 else 0)
        parcel.writeByte(if (isPetVerified) 1 else 0)
        parcel.writeByte(if (isPetRescued) 1 else 0)
        parcel.writeByte(if (isBusiness) 1 else 0)
        parcel.writeString(businessType)
        parcel.writeString(followingStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Follower> {
        override fun createFromParcel(parcel: Parcel): Follower {
            return Follower(parcel)
        }

        override fun newArray(size: Int): Array<Follower?> {
            return arrayOfNulls(size)
        }
    }

}
