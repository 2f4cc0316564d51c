/*
 * Describes a show's visual theme: image and icon references, display texts, three color strings,
 * and creation and update times, with the id taken from the JSON field _id through Gson. It is
 * Parcelable, and writeToParcel writes every field in a fixed order that the Parcel constructor
 * reads back in the same order.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class PetShowTheme(@SerializedName("_id") var id: Int): Parcelable {

    var widgetCharacterImage: String? = null
    var widgetDecoImage: String? = null
    var navigationIcon: String? = null
    var navigationIconSelected: String? = null
    var infoIcon: String? = null
    var headerDecoLeft: String? = null
    var headerDecoRight: String? = null
    var themeName: String? = null
    var feedHeaderTitle: String? = null
    var widgetTitle: String? = null
    var widgetMessage: String? = null
    var widgetButtonLabel: String? = null

    var mainColor: String? = null
    var secondaryColor: String? = null
    var tertiaryColor: String? = null

    /**
     * Both dates are lateinit, so reading them, or calling writeToParcel, before they are assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var createdAt: Date
    lateinit var updatedAt: Date

    /**
     * The id is read first through the primary constructor, then the other fields in exactly the
     * writeToParcel order; adding a field on one side only would shift every later read.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        widgetCharacterImage = parcel.readString()
        widgetDecoImage = parcel.readString()
        navigationIcon = parcel.readString()
        navigationIconSelected = parcel.readString()
        infoIcon = parcel.readString()
        headerDecoLeft = parcel.readString()
        headerDecoRight = parcel.readString()
        themeName = parcel.readString()
        feedHeaderTitle = parcel.readString()
        widgetTitle = parcel.readString()
        widgetMessage = parcel.readString()
        widgetButtonLabel = parcel.readString()
        mainColor = parcel.readString()
        secondaryColor = parcel.readString()
        tertiaryColor = parcel.readString()
        // Each Date is stored as its epoch milliseconds and rebuilt from that long, so a time
        // written as 1000 comes back as Date(1000).
        createdAt = Date(parcel.readLong())
        updatedAt = Date(parcel.readLong())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(widgetCharacterImage)
        parcel.writeString(widgetDecoImage)
        parcel.writeString(navigationIcon)
        parcel.writeString(navigationIconSelected)
        parcel.writeString(infoIcon)
        parcel.writeString(headerDecoLeft)
        parcel.writeString(headerDecoRight)
        parcel.writeString(themeName)
        parcel.writeString(feedHeaderTitle)
        parcel.writeString(widgetTitle)
        parcel.writeString(widgetMessage)
        parcel.writeString(widgetButtonLabel)
        parcel.writeString(mainColor)
        parcel.writeString(secondaryColor)
        parcel.writeString(tertiaryColor)
        parcel.writeLong(createdAt.time)
        parcel.writeLong(updatedAt.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetShowTheme> {
        override fun createFromParcel(parcel: Parcel): PetShowTheme {
            return PetShowTheme(parcel)
        }

        override fun newArray(size: Int): Array<PetShowTheme?> {
            return arrayOfNulls(size)
        }
    }


}
