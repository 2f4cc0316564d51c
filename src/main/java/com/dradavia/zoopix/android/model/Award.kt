/*
 * Models one award given to a pet, keyed by id, with the pet, show and post ids, rate, ranking,
 * level, message and three timestamps. Gson fills it from JSON, and the Parcel constructor and
 * writeToParcel carry most fields in one shared order, with dates as epoch milliseconds.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Award(
        @SerializedName("_id")
        var id: Int
) : Parcelable {
    /**
     * -1 is the default until a value is assigned.
     */
    var petId:Int = -1
    var petShowId:Int = -1
    var petShowPostId:Int = -1
    var rate:Float = 0.0f
    lateinit var award:AwardType
    var ranking:Int = 0
    var message:String? = null
    lateinit var endAt: Date
    lateinit var createdAt: Date
    lateinit var updatedAt: Date
    var image: PostImage? = null

    /**
     * Field order must mirror writeToParcel; award is set only when the read string is non-null,
     * otherwise it stays uninitialized.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        rate = parcel.readFloat()
        ranking = parcel.readInt()
        parcel.readString()?.let {
            // valueOf expects the constant name such as "Bronze", not the Gson name "bronce".
            this.award = AwardType.valueOf(it)
        }
        endAt = Date(parcel.readLong())
        createdAt = Date(parcel.readLong())
        updatedAt = Date(parcel.readLong())
        petId = parcel.readInt()
        petShowId = parcel.readInt()
        petShowPostId = parcel.readInt()
        message = parcel.readString()
    }

    /**
     * award, endAt, createdAt and updatedAt are lateinit and must all be set before writing, or
     * access throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeFloat(rate)
        parcel.writeInt(ranking)
        parcel.writeString(this.award.name)
        parcel.writeLong(this.endAt.time)
        parcel.writeLong(this.createdAt.time)
        parcel.writeLong(this.updatedAt.time)
        parcel.writeInt(petId)
        parcel.writeInt(petShowId)
        parcel.writeInt(petShowPostId)
        parcel.writeString(this.message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Award> {
        override fun createFromParcel(parcel: Parcel) = Award(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Award?>(size)
    }

}
