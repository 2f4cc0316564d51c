/*
 * Breed record stored by Room and parcelled between Android components; Gson maps its id from the
 * "_id" JSON field, and the parcel constructor must read id, speciesId and name in the order
 * writeToParcel writes them.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
data class Breed(
    @PrimaryKey
    @SerializedName("_id")
    var id: Int,
) : Parcelable {

    /**
     * Only id is in the primary constructor, so the data-class equals, hashCode and copy ignore
     * speciesId and name.
     */
    @ColumnInfo
    var speciesId: Int = -1

    @ColumnInfo
    var name: String = ""

    constructor(parcel: Parcel) : this(
        parcel.readInt()
    ) {
        speciesId = parcel.readInt()
        name = parcel.readString().orEmpty()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(speciesId)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Breed> {
        override fun createFromParcel(parcel: Parcel): Breed {
            return Breed(parcel)
        }

        override fun newArray(size: Int): Array<Breed?> {
            return arrayOfNulls(size)
        }
    }
}
