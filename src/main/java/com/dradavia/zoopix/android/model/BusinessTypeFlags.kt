/*
 * Holds a business type and whether it may post to Zoopermart and NeedsLove, parcelled in a fixed
 * order: type first, then the two flags.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class BusinessTypeFlags() : Parcelable {

    var type: String? = null
    var canPostToZoopermart = false
    var canPostToNeedsLove = false

    constructor(parcel: Parcel) : this() {
        // type may be null, and readString returns the null that writeString wrote.
        type = parcel.readString()
        // Each flag travels as one byte written as 1 or 0; any non-zero byte reads back as true.
        canPostToZoopermart = parcel.readByte() != 0.toByte()
        canPostToNeedsLove = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeByte(if (canPostToZoopermart) 1 else 0)
        parcel.writeByte(if (canPostToNeedsLove) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BusinessTypeFlags> {
        override fun createFromParcel(parcel: Parcel): BusinessTypeFlags {
            return BusinessTypeFlags(parcel)
        }

        override fun newArray(size: Int): Array<BusinessTypeFlags?> {
            return arrayOfNulls(size)
        }
    }
}
