/*
 * Holds up to five image URLs for one avatar, one per size from xsmall to original, each possibly
 * null. The Parcel constructor and writeToParcel move the five strings in the same fixed order,
 * while equals and hashCode compare avatars by those strings.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class Avatar() : Parcelable {
    var xsmall: String? = null
    var small: String? = null
    var medium: String? = null
    var large: String? = null
    var original: String? = null

    /**
     * Must read in the same order writeToParcel writes (xsmall, small, medium, large, original),
     * or values land in the wrong size slot.
     */
    constructor(parcel: Parcel) : this() {
        xsmall = parcel.readString()
        small = parcel.readString()
        medium = parcel.readString()
        large = parcel.readString()
        original = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(xsmall)
        parcel.writeString(small)
        parcel.writeString(medium)
        parcel.writeString(large)
        parcel.writeString(original)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Avatar> {
        override fun createFromParcel(parcel: Parcel) = Avatar(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Avatar?>(size)
    }

    /**
     * Two avatars are equal only when they share a runtime class and all five URLs match, with
     * null matching null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Avatar

        if (xsmall != other.xsmall) return false
        if (small != other.small) return false
        if (medium != other.medium) return false
        if (large != other.large) return false
        if (original != other.original) return false

        return true
    }

    /**
     * Combines the five URL hashes with multiplier 31, counting null as 0, so equal avatars hash
     * alike; with all fields null the result is 0.
     */
    override fun hashCode(): Int {
        var result = xsmall?.hashCode() ?: 0
        result = 31 * result + (small?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (large?.hashCode() ?: 0)
        result = 31 * result + (original?.hashCode() ?: 0)
        return result
    }

}
