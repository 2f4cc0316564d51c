/*
 * Holds a pet show theme's look, keyed by the JSON _id: navigation icons, main and secondary
 * colors, header background, title, optional text and text colors. Gson fills several properties
 * from differently named JSON keys via SerializedName. The Parcelable methods carry id and then
 * seven fields in a fixed order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * As a plain class, two themes with the same id are equal only when they are the same object.
 */
class NewPetShowTheme(
        @SerializedName("_id")
        var id: Int) : Parcelable {

    /**
     * Gson fills this from newNavigationIcon, not navigationIcon.
     */
    @SerializedName("newNavigationIcon")
    var navigationIcon: String? = null

    @SerializedName("newNavigationIconSelected")
    var navigationIconSelected: String? = null

    var optionalText: String? = null
    var headerBackground: BannerBackground? = null
    var title: String? = null

    /**
     * Colors stay strings as received; nothing here parses them.
     */
    @SerializedName("newMainColor")
    var mainColor: String? = null

    @SerializedName("newSecondaryColor")
    var secondaryColor: String? = null

    /**
     * Text colors.
     */
    var textColors: PetshowThemeColors? = null

    /**
     * Values are read back in exactly the writeToParcel order; moving a line in either method
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        navigationIcon = parcel.readString()
        navigationIconSelected = parcel.readString()
        optionalText = parcel.readString()
        // BannerBackground's class loader lets readParcelable find the nested class, and a null
        // that was written reads back as null.
        headerBackground = parcel.readParcelable(BannerBackground::class.java.classLoader)
        title = parcel.readString()
        mainColor = parcel.readString()
        secondaryColor = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(navigationIcon)
        parcel.writeString(navigationIconSelected)
        parcel.writeString(optionalText)
        parcel.writeParcelable(headerBackground, flags)
        parcel.writeString(title)
        parcel.writeString(mainColor)
        parcel.writeString(secondaryColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewPetShowTheme> {
        override fun createFromParcel(parcel: Parcel): NewPetShowTheme {
            return NewPetShowTheme(parcel)
        }

        override fun newArray(size: Int): Array<NewPetShowTheme?> {
            return arrayOfNulls(size)
        }
    }
}
