/*
 * Holds small and large background image URLs, either possibly null, and writes both to a Parcel
 * and reads them back in the same order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class BannerBackground() : Parcelable {
    var small: String? = null
    var large: String? = null

    /**
     * Reads small then large, mirroring writeToParcel; swapping either side swaps the two URLs.
     */
    constructor(parcel: Parcel) : this() {
        small = parcel.readString()
        large = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(small)
        parcel.writeString(large)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BannerBackground> {
        override fun createFromParcel(parcel: Parcel): BannerBackground = BannerBackground(parcel)
        override fun newArray(size: Int): Array<BannerBackground?> = arrayOfNulls(size)
    }

}
