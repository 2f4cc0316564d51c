/*
 * Wraps whether a requested username already exists, and flattens that flag to a Parcel as a
 * single byte.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class UsernameValidation(
        var usernameExists: Boolean = false): Parcelable {
    /**
     * Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel stores.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (usernameExists) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UsernameValidation> {
        override fun createFromParcel(parcel: Parcel): UsernameValidation {
            return UsernameValidation(parcel)
        }

        override fun newArray(size: Int): Array<UsernameValidation?> {
            return arrayOfNulls(size)
        }
    }
}
