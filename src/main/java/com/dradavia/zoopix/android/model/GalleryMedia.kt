/*
 * Describes one gallery item by its uri plus optional name, type, mime type, size, duration and
 * date, and moves it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: uri, name, media type, mime type,
 * size, then duration.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

data class GalleryMedia(var uri: String?) : Parcelable {
    var name: String? = null
    var mediaType: MediaType? = null
    var mimeType: String? = null
    var size: Long? = null
    var duration: Long? = null
    var dateAdded: Date? = null

    constructor(parcel: Parcel) : this(parcel.readString()) {
        name = parcel.readString()
        // -1 marks a missing media type
        mediaType = parcel.readInt().let { if (it == -1) null else MediaType.values()[it] }
        mimeType = parcel.readString()
        // readValue gives null back where writeValue got null, so size and duration keep their
        // null state, and the safe cast turns any non-Long into null.
        size = parcel.readValue(Long::class.java.classLoader) as? Long
        duration = parcel.readValue(Long::class.java.classLoader) as? Long
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeString(name)
        parcel.writeInt(mediaType?.ordinal ?: -1)
        parcel.writeString(mimeType)
        parcel.writeValue(size)
        parcel.writeValue(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GalleryMedia> {
        override fun createFromParcel(parcel: Parcel): GalleryMedia {
            return GalleryMedia(parcel)
        }

        override fun newArray(size: Int): Array<GalleryMedia?> {
            return arrayOfNulls(size)
        }
    }
}
