/*
 * A chat contact built on PetBasic that adds its public URL, owner, privacy, business and chat
 * flags, and parcels twelve values in a fixed order. The parcel constructor must read in exactly
 * the order writeToParcel writes, including the fields inherited from PetBasic, or later values
 * shift into the wrong properties.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Because id is the only primary-constructor property, it alone decides the data-class equals and
 * hashCode.
 */
data class ChatFriend(
    @SerializedName("_id")
    override var id: Int,
) : PetBasic() {

    var publicUrl: String = ""
    var ownerId: Int = -1
    var isPetPrivate: Boolean = false
    var isBusiness: Boolean = false
    var businessType: String? = null
    var chatEnabled: Boolean = false

    constructor(parcel: Parcel) : this(parcel.readInt()) {
        publicUrl = parcel.readString().orEmpty()
        // Null strings become empty here, while businessType and followingStatus keep null.
        name = parcel.readString().orEmpty()
        username = parcel.readString().orEmpty()
        ownerId = parcel.readInt()
        // Booleans are parcelled as bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isPetPrivate = parcel.readByte() != 0.toByte()
        isPetVerified = parcel.readByte() != 0.toByte()
        isPetRescued = parcel.readByte() != 0.toByte()
        isBusiness = parcel.readByte() != 0.toByte()
        businessType = parcel.readString()
        followingStatus = parcel.readString()
        chatEnabled = parcel.readByte() != 0.toByte()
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
        parcel.writeByte(if (chatEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatFriend> {
        override fun createFromParcel(parcel: Parcel): ChatFriend {
            return ChatFriend(parcel)
        }

        override fun newArray(size: Int): Array<ChatFriend?> {
            return arrayOfNulls(size)
        }
    }
}
