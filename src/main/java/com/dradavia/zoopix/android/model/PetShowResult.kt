/*
 * Holds one show's result, linking a show to its first three placed winners both as objects and as
 * ids. It round-trips through an Android Parcel, but only the id, creation time, show id and three
 * winner ids are written, so the show and winner objects come back null after parceling.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class PetShowResult(@SerializedName("_id") var id: Int) : Parcelable {

    var petShowId: Int = 0
    var petShow: PetShow? = null

    var petShowPost1Place: PetShowWinner? = null
    var petShowPost2Place: PetShowWinner? = null
    var petShowPost3Place: PetShowWinner? = null
    var petShowPost1PlaceId: Int = 0
    var petShowPost2PlaceId: Int = 0
    var petShowPost3PlaceId: Int = 0

   var createdAt: Date? = null

    constructor(parcel: Parcel) : this(parcel.readInt()) {
        // createdAt goes through writeValue and readValue so that a null date round-trips as null
        // instead of as a Date; the read order here must match writeToParcel field for field.
        createdAt = (parcel.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) }
        petShowId = parcel.readInt()
        petShowPost1PlaceId = parcel.readInt()
        petShowPost2PlaceId = parcel.readInt()
        petShowPost3PlaceId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeValue(createdAt?.time)
        parcel.writeInt(petShowId)
        parcel.writeInt(petShowPost1PlaceId)
        parcel.writeInt(petShowPost2PlaceId)
        parcel.writeInt(petShowPost3PlaceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetShowResult> {
        override fun createFromParcel(parcel: Parcel): PetShowResult {
            return PetShowResult(parcel)
        }

        override fun newArray(size: Int): Array<PetShowResult?> {
            return arrayOfNulls(size)
        }
    }

}
