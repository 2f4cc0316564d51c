/*
 * Carries a single flag saying whether an email already exists, and makes it parcelable so it can
 * be passed between Android components.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class EmailValidation(
        var emailExists: Boolean = false
) : Parcelable {
    /**
     * Calls the no-argument default first, then reads the flag from one byte: any nonzero byte
     * means true, which matches the 1 or 0 that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this() {
        emailExists = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (emailExists) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EmailValidation> {
        override fun createFromParcel(parcel: Parcel): EmailValidation {
            return EmailValidation(parcel)
        }

        override fun newArray(size: Int): Array<EmailValidation?> {
            return arrayOfNulls(size)
        }
    }
}
