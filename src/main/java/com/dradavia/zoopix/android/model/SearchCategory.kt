/*
 * Holds one search category with its display resources and selection state, and lets Android pass
 * it between components as a Parcelable. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. Adding,
 * removing or reordering a field means changing both places together, or every later field is read
 * from the wrong position.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

class SearchCategory : Parcelable {
    var name          : String
    var searchTerm    : String
    var color         : Int?
    var icon          : Int?
    var toolbarIcon   : Int?
    var selected      = false
    var additionalInfoParamName : String? = null
    var additionalInfoIcon     : Int? = null
    var isEnabled              : Boolean = true

    constructor(
            name: String,
            searchTerm: String,
            color: Int?,
            icon: Int?,
            toolbarIcon: Int?,
            selected: Boolean = false,
            additionalInfoParamName: String? = null,
            additionalInfoIcon: Int? = null,
            isEnabled: Boolean = true
    ) {
        this.name = name
        this.searchTerm = searchTerm
        this.color = color
        this.icon = icon
        this.toolbarIcon = toolbarIcon
        this.selected = selected
        this.additionalInfoParamName = additionalInfoParamName
        this.additionalInfoIcon = additionalInfoIcon
        this.isEnabled = isEnabled
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A null name or search term
     * comes back as an empty string because those properties are non-null.
     */
    constructor(parcel: Parcel) {
        name = parcel.readString() ?: ""
        searchTerm = parcel.readString() ?: ""
        // The nullable Ints go through readValue and writeValue, which tag each value so that null
        // stays distinct from a number. The safe cast gives null for anything that is not an Int.
        color = parcel.readValue(Int::class.java.classLoader) as? Int
        icon = parcel.readValue(Int::class.java.classLoader) as? Int
        toolbarIcon = parcel.readValue(Int::class.java.classLoader) as? Int
        // Booleans travel as a single byte, 1 for true and 0 for false. On reading, any nonzero
        // byte counts as true.
        selected = parcel.readByte() != 0.toByte()
        additionalInfoParamName = parcel.readString()
        additionalInfoIcon = parcel.readValue(Int::class.java.classLoader) as? Int
        isEnabled = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(searchTerm)
        parcel.writeValue(color)
        parcel.writeValue(icon)
        parcel.writeValue(toolbarIcon)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeString(additionalInfoParamName)
        parcel.writeValue(additionalInfoIcon)
        parcel.writeByte(if (isEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchCategory> {
        override fun createFromParcel(parcel: Parcel): SearchCategory {
            return SearchCategory(parcel)
        }

        override fun newArray(size: Int): Array<SearchCategory?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * These are top-level compile-time constants, so callers can use them without going through
 * SearchCategory.
 */
const val NEEDSLOVE_URL_PARAM = "needsLoveURL"
const val ZOOPERMART_URL_PARAM = "zoopermartURL"
