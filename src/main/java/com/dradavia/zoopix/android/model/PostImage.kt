/*
 * Holds up to four size variants of a post image as nullable strings, passed as a Parcelable and
 * compared by value.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class PostImage() : Parcelable {
    var xsmall: String? = null
    var small: String? = null
    var medium: String? = null
    var large: String? = null

    /**
     * Reads the four strings in the same order writeToParcel writes them, from xsmall to large.
     */
    constructor(parcel: Parcel) : this() {
        xsmall = parcel.readString()
        small = parcel.readString()
        medium = parcel.readString()
        large = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(xsmall)
        parcel.writeString(small)
        parcel.writeString(medium)
        parcel.writeString(large)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns true only when the other object has the same runtime class and all four strings
     * match, with null matching null.
     */
    override fun equals(any: Any?): Boolean {
        if (this === any) return true
        if (javaClass != any?.javaClass) return false

        any as PostImage
        if (xsmall != any.xsmall) return false
        if (small != any.small) return false
        if (medium != any.medium) return false
        if (large != any.large) return false

        return true
    }

    /**
     * Folds the four hashes together with multiplier 31, counting null as 0, so objects that are
     * equal get the same hash. For example, four null fields give 0.
     */
    override fun hashCode(): Int {
        var result = xsmall?.hashCode() ?: 0
        result = 31 * result + (small?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (large?.hashCode() ?: 0)
        return result
    }

    companion object CREATOR : Parcelable.Creator<PostImage> {
        override fun createFromParcel(parcel: Parcel): PostImage {
            return PostImage(parcel)
        }

        override fun newArray(size: Int): Array<PostImage?> {
            return arrayOfNulls(size)
        }
    }
}
