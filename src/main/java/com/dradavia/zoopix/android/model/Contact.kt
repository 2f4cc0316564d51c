/*
 * Lets a Contact be passed between Android components as a Parcelable. Only facebookId is in the
 * primary constructor, so the data class's equals, hashCode and copy cover facebookId alone, while
 * source, email and name live in the body.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class Contact(
        var facebookId: String?
) : Parcelable {
    var source: String? = null
    var email: String? = null
    var name: String? = null

    /**
     * Reads in the order writeToParcel writes: facebookId, source, email, name. Changing the order
     * on one side alone shifts every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()) {
        source = parcel.readString()
        email = parcel.readString()
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(facebookId)
        parcel.writeString(source)
        parcel.writeString(email)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Contact> {
        override fun createFromParcel(parcel: Parcel): Contact {
            return Contact(parcel)
        }

        override fun newArray(size: Int): Array<Contact?> {
            return arrayOfNulls(size)
        }
    }

}
