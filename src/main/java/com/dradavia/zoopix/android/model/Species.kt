/*
 * Holds a species row that Room stores by its id and Gson fills from an "_id" field, and flattens
 * it to a Parcel as id then name so it can be passed between Android components.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity
data class Species(
        @PrimaryKey @SerializedName("_id") var id: Int
): Parcelable {
    @ColumnInfo var name: String = ""

    /**
     * Reads the fields in the same order writeToParcel writes them, and a null name becomes an
     * empty string.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        name = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Species> {
        override fun createFromParcel(parcel: Parcel): Species {
            return Species(parcel)
        }

        override fun newArray(size: Int): Array<Species?> {
            return arrayOfNulls(size)
        }
    }
}
