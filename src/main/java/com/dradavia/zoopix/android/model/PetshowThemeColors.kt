/*
 * Carries five optional color strings between Android components as a Parcelable, written and read
 * as nullable strings in one fixed order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class PetshowThemeColors() : Parcelable {
    var colorThe: String? = null
    var colorPetShowTitle: String? = null
    var colorPetShowLogo: String? = null
    var colorIsLive: String? = null
    var colorViewNow: String? = null

    /**
     * Must read in the same order writeToParcel writes. All five fields are strings, so swapping
     * the order would silently move one color into another field.
     */
    constructor(parcel: Parcel) : this() {
        colorThe = parcel.readString()
        colorPetShowTitle = parcel.readString()
        colorPetShowLogo = parcel.readString()
        colorIsLive = parcel.readString()
        colorViewNow = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(colorThe)
        parcel.writeString(colorPetShowTitle)
        parcel.writeString(colorPetShowLogo)
        parcel.writeString(colorIsLive)
        parcel.writeString(colorViewNow)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android can find the CREATOR field it needs to rebuild
     * instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<PetshowThemeColors> {
        override fun createFromParcel(parcel: Parcel): PetshowThemeColors {
            return PetshowThemeColors(parcel)
        }

        override fun newArray(size: Int): Array<PetshowThemeColors?> {
            return arrayOfNulls(size)
        }
    }
}
