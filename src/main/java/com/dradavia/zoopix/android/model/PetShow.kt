/*
 * Describes a pet show by id, with open and closed flags, theme settings and five timestamps, and
 * makes it Parcelable. The Parcel constructor reads fields in the same order writeToParcel writes
 * them, with booleans as bytes and dates as epoch milliseconds. Equality, hashing and toString
 * depend only on the id.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PetShow(
        @SerializedName("_id")
        var id: Int
) : Parcelable {

    var description: String? = null
    var theme: PetShowTheme? = null
    var title: String? = null
    var isClosed = false
    var isOpen = false
    var usingCustomTheme = false
    /**
     * All five lateinit dates must be set before writeToParcel, which reads each one and throws if
     * any is still unset.
     */
    lateinit var startAt: java.util.Date
    lateinit var endAt: java.util.Date
    lateinit var activeUntil: java.util.Date
    lateinit var createdAt: java.util.Date
    lateinit var updatedAt: java.util.Date
    var themeId = 0

    // Only for new themes
    var usingNewCustomTheme = false
    var newTheme: NewPetShowTheme? = null

    /**
     * description, title and theme are not in the parcel, so they stay null on the rebuilt object.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        isClosed = parcel.readByte() != 0.toByte()
        isOpen = parcel.readByte() != 0.toByte()
        usingCustomTheme = parcel.readByte() != 0.toByte()
        startAt = java.util.Date(parcel.readLong())
        endAt = java.util.Date(parcel.readLong())
        activeUntil = java.util.Date(parcel.readLong())
        createdAt = java.util.Date(parcel.readLong())
        updatedAt = java.util.Date(parcel.readLong())
        themeId = parcel.readInt()

        // Only for new themes
        usingNewCustomTheme = parcel.readByte() != 0.toByte()
        // Returns null when a null newTheme was written.
        newTheme = parcel.readParcelable(NewPetShowTheme::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeByte(if (isClosed) 1 else 0)
        parcel.writeByte(if (isOpen) 1 else 0)
        parcel.writeByte(if (usingCustomTheme) 1 else 0)
        parcel.writeLong(startAt.time)
        parcel.writeLong(endAt.time)
        parcel.writeLong(activeUntil.time)
        parcel.writeLong(createdAt.time)
        parcel.writeLong(updatedAt.time)
        parcel.writeInt(themeId)

        // Only for new themes
        parcel.writeByte(if (usingNewCustomTheme) 1 else 0)
        parcel.writeParcelable(newTheme, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetShow> {
        override fun createFromParcel(parcel: Parcel): PetShow {
            return PetShow(parcel)
        }

        override fun newArray(size: Int): Array<PetShow?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Two shows with the same id are equal whatever their other fields, and hashCode follows the
     * same id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PetShow) return false

        return this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "PetShow(id=$id)"
    }
}
