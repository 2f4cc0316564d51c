/*
 * Pairs a feature name with whether that feature is on. Both are parcelled in order: the name
 * string first, then one byte for the flag.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class FeatureFlag(
        var feature: String,
        var isEnabled: Boolean
) : Parcelable {
    /**
     * A null string in the parcel becomes an empty name, so feature stays non-null. The byte is
     * read second because writeToParcel writes the name first.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(feature)
        parcel.writeByte(if (isEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeatureFlag> {
        override fun createFromParcel(parcel: Parcel): FeatureFlag {
            return FeatureFlag(parcel)
        }

        override fun newArray(size: Int): Array<FeatureFlag?> {
            return arrayOfNulls(size)
        }
    }


}
