/*
 * Describes a search category that can nest subcategories and can name a host pet and its owner,
 * and lets it travel as a Parcelable. The Gson annotations map JSON keys such as _id, value,
 * childIconPosition and modalIconColor onto properties with other names. writeToParcel and the
 * Parcel constructor must keep the same field order. Subcategories are written as a typed list of
 * this same type, so a whole tree is flattened recursively and rebuilt through CREATOR. hostPet
 * builds a Pet from the host fields when it is read.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.dradavia.zoopix.android.view.adapter.SearchFilterAdapter

class SearchCategory2 : Parcelable {

    @SerializedName("_id")
    var id: Int = 0
    var name: String? = ""
    var title: String? = ""
    var subtitle: String? = ""
    @SerializedName("value")
    var searchTerm: String = ""
    @SerializedName("childIconPosition")
    var iconPosition: SearchFilterAdapter.IconPosition? = SearchFilterAdapter.IconPosition.left
    var subcategories: ArrayList<SearchCategory2> = ArrayList()
    var icon: String? = null
    var modalTitle: String? = null
    var modalText: String? = null
    @SerializedName("modalIconColor")
    var iconColor: String? = null
    var thumbnail: String? = null
    var bannerImage: String? = null
    var description: String? = null

    var hostUsername: String? = null
    var hostAvatar: Avatar? = null
    var hostPetId: Int = 0
    var hostUserId: Int = 0
    var publicUrl: String? = null
    /** Set when the category's posts can be sorted by share count (explore sort sheet). */
    var sortShareCount: Boolean? = null

    constructor(id: Int) {
        this.id = id
    }

    constructor(id: Int, name: String, searchTerm: String, title: String, subtitle: String) : this(id) {
        this.name = name
        this.searchTerm = searchTerm
        this.title = title
        this.subtitle = subtitle
    }

    /**
     * Takes the first int as the id through the id constructor, then reads the remaining fields in
     * write order.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        name = parcel.readString()
        title = parcel.readString()
        subtitle = parcel.readString()
        searchTerm = parcel.readString() ?: ""
        subcategories = ArrayList()
        // Each child is rebuilt through CREATOR, so nested subcategories are read recursively. The
        // list is created fresh just before because readTypedList fills an existing list.
        parcel.readTypedList(subcategories, CREATOR)
        icon = parcel.readString()
        // The icon position travels as its enum constant name. A null string leaves the default of
        // left in place.
        parcel.readString()?.let {
            iconPosition = SearchFilterAdapter.IconPosition.valueOf(it)
        }
        modalTitle = parcel.readString()
        modalText = parcel.readString()
        iconColor = parcel.readString()
        thumbnail = parcel.readString()
        bannerImage = parcel.readString()
        description = parcel.readString()
        hostUsername = parcel.readString()
        // May read back null, because writeParcelable accepts a null avatar.
        hostAvatar = parcel.readParcelable(Avatar::class.java.classLoader)
        hostPetId = parcel.readInt()
        hostUserId = parcel.readInt()
        publicUrl = parcel.readString()
        // The nullable Boolean goes through writeValue, so null, true and false all stay distinct
        // after the round trip.
        sortShareCount = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(searchTerm)
        parcel.writeTypedList(subcategories)
        parcel.writeString(icon)
        // A null iconPosition is written as a null string, and the reader then keeps the default.
        // So a null position comes back as left.
        parcel.writeString(iconPosition?.name)
        parcel.writeString(modalTitle)
        parcel.writeString(modalText)
        parcel.writeString(iconColor)
        parcel.writeString(thumbnail)
        parcel.writeString(bannerImage)
        parcel.writeString(description)
        parcel.writeString(hostUsername)
        parcel.writeParcelable(hostAvatar, flags)
        parcel.writeInt(hostPetId)
        parcel.writeInt(hostUserId)
        parcel.writeString(publicUrl)
        parcel.writeValue(sortShareCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchCategory2> {
        override fun createFromParcel(parcel: Parcel): SearchCategory2 {
            return SearchCategory2(parcel)
        }

        override fun newArray(size: Int): Array<SearchCategory2?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds a new Pet on each read, and only when hostPetId is positive. For example, a hostPetId
     * of 0 gives null. A missing username becomes an empty string.
     */
    val hostPet: Pet? get() {
        if (hostPetId > 0) {
            val pet = Pet(hostPetId)
            pet.ownerId = hostUserId
            pet.username = hostUsername ?: ""
            pet.avatar = hostAvatar
            return pet
        }
        return null
    }
}
