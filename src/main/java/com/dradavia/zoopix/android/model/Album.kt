/*
 * Describes one media folder by name, media path, item count and media type, and can travel
 * through a Parcel so it can be passed between Android components.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class Album(
    var folderName: String,
    var mediaPath: String,
    var count: Int,
    var mediaType: MediaType
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; mediaType travels as its enum
     * ordinal, so reordering MediaType constants would change what stored parcels decode to.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        MediaType.values()[parcel.readInt()]
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(folderName)
        parcel.writeString(mediaPath)
        parcel.writeInt(count)
        parcel.writeInt(mediaType.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel) = Album(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Album?>(size)
    }
}
