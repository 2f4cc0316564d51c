/*
 * A hashtag keyed by the JSON _id field, with a name and a use count, passed in a Parcel as id,
 * name and count in that order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * name and hashtagCount sit outside the primary constructor, so data class equality, hashCode and
 * copy use only id.
 */
data class Hashtag(
        @SerializedName("_id")
        var id: Int
) : Parcelable {
    /**
     * Reading name before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var name: String
    var hashtagCount: Int = 0

    constructor(parcel: Parcel) : this(parcel.readInt()) {
        // A null string becomes empty, so name is always initialized after unparceling.
        name = parcel.readString() ?: ""
        hashtagCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(hashtagCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Hashtag> {
        override fun createFromParcel(parcel: Parcel): Hashtag {
            return Hashtag(parcel)
        }

        override fun newArray(size: Int): Array<Hashtag?> {
            return arrayOfNulls(size)
        }
    }
}
