/*
 * Holds a vote record tied to a pet show, a post and a user, with the id mapped from "_id" by Gson
 * and the other fields set after construction. All eight fields are flattened to a Parcel in a
 * fixed order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Vote(
        @SerializedName("_id") var id: Int
): Parcelable {
    var vote: Int = 0
    lateinit var createdAt: Date
    var petShowPostId: Int = 0
    var petShowId: Int = 0
    var userId: Int = 0
    var rate: Double = 0.0
    var votes: Long = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them, and the date travels as epoch
     * milliseconds and is rebuilt with Date(long).
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        vote = parcel.readInt()
        createdAt = Date(parcel.readLong())
        petShowPostId = parcel.readInt()
        petShowId = parcel.readInt()
        userId = parcel.readInt()
        rate = parcel.readDouble()
        votes = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(vote)
        // Needs createdAt to be set first, since reading an unset lateinit property throws.
        parcel.writeLong(createdAt.time)
        parcel.writeInt(petShowPostId)
        parcel.writeInt(petShowId)
        parcel.writeInt(userId)
        parcel.writeDouble(rate)
        parcel.writeLong(votes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Vote> {
        override fun createFromParcel(parcel: Parcel): Vote {
            return Vote(parcel)
        }

        override fun newArray(size: Int): Array<Vote?> {
            return arrayOfNulls(size)
        }
    }
}
