/*
 * Models a placed entry in a show: the pet, title, rate, ranking, media links, image size and
 * linked ids, with the id mapped from the JSON field _id. Parceling writes the numbers, strings
 * and nested PostImage in a fixed order that the Parcel constructor mirrors. The pet object itself
 * is not written, so it is null after a round trip.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PetShowWinner(@SerializedName("_id") var id: Int) : Parcelable {

    var pet: Pet? = null

    var title: String? = null
    var rate: Double = 0.0
    var ranking: Int = 0
    var audio: Boolean = false

    var videoUrl: String? = null
    var originalVideoUrl: String? = null

    var imageHeight: Int = 0
    var imageWidth: Int = 0
    var petShowId: Int = 0
    var petId: Int = 0
    var image: PostImage? = null


    constructor(parcel: Parcel) : this(parcel.readInt()) {
        title = parcel.readString()
        rate = parcel.readDouble()
        ranking = parcel.readInt()
        // The Boolean is sent as one byte: writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        audio = parcel.readByte() != 0.toByte()
        videoUrl = parcel.readString()
        originalVideoUrl = parcel.readString()
        imageHeight = parcel.readInt()
        imageWidth = parcel.readInt()
        petShowId = parcel.readInt()
        petId = parcel.readInt()
        image = parcel.readParcelable(PostImage::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeDouble(rate)
        parcel.writeInt(ranking)
        parcel.writeByte(if (audio) 1 else 0)
        parcel.writeString(videoUrl)
        parcel.writeString(originalVideoUrl)
        parcel.writeInt(imageHeight)
        parcel.writeInt(imageWidth)
        parcel.writeInt(petShowId)
        parcel.writeInt(petId)
        // The image is written last, so its nested Parcelable data is read only after all the
        // plain fields.
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetShowWinner> {
        override fun createFromParcel(parcel: Parcel): PetShowWinner {
            return PetShowWinner(parcel)
        }

        override fun newArray(size: Int): Array<PetShowWinner?> {
            return arrayOfNulls(size)
        }
    }
}
