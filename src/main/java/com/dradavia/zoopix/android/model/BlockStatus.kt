/*
 * Records whether the current user blocks the other party and whether that party blocks them, both
 * false by default, and carries both flags through a Parcel.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class BlockStatus() : Parcelable {
    var isBlockedByMe: Boolean = false
    var isBlockingMe: Boolean = false

    constructor(parcel: Parcel) : this() {
        // Each flag travels as one byte, written as 1 or 0; any nonzero byte reads back as true,
        // in the order writeToParcel uses.
        isBlockedByMe = parcel.readByte() != 0.toByte()
        isBlockingMe = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isBlockedByMe) 1 else 0)
        parcel.writeByte(if (isBlockingMe) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BlockStatus> {
        override fun createFromParcel(parcel: Parcel) = BlockStatus(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BlockStatus?>(size)
    }
}
