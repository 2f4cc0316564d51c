/*
 * Pairs a pet with its ranking and award count, parcelled as ranking, award count, then the nested
 * Pet.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Provides ranking along with pet data.
 */
open class MostAwarded(var ranking: Int = 0) : Parcelable {

    var pet: Pet? = null
    var awardsCount: Int = 0

    /**
     * ranking is read first because it feeds the primary constructor; awardsCount and pet follow
     * in the order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        awardsCount = parcel.readInt()
        // If null was written, this reads null back, so pet may stay null.
        pet = parcel.readParcelable(Pet::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ranking)
        parcel.writeInt(awardsCount)
        // The pet is nested after its class name, which readParcelable needs to rebuild it.
        parcel.writeParcelable(pet, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MostAwarded> {
        override fun createFromParcel(parcel: Parcel): MostAwarded {
            return MostAwarded(parcel)
        }

        override fun newArray(size: Int): Array<MostAwarded?> {
            return arrayOfNulls(size)
        }
    }
}
