/*
 * A link made of a url, a placeholder and display text, passed between components as a Parcelable.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class Link(
        var url: String,
        val placeholder: String,
        var display: String) : Parcelable {

    /**
     * Reads the three strings in the order writeToParcel writes them; a null read becomes an empty
     * string to fit the non-null properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "") {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(placeholder)
        parcel.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Link> {
        override fun createFromParcel(parcel: Parcel): Link {
            return Link(parcel)
        }

        override fun newArray(size: Int): Array<Link?> {
            return arrayOfNulls(size)
        }
    }
}
