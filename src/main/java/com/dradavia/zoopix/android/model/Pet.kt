/*
 * Adds owner, privacy, follow and business fields to the shared PetBasic fields and makes the full
 * pet Parcelable. The Parcel constructor and writeToParcel move every field, inherited ones
 * included, in one fixed order, with booleans as single bytes. Equality and hashing use only the
 * id and the fields declared here, so two pets that differ only in name or avatar count as equal.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Pet(
    @SerializedName("_id")
    override var id: Int
) : PetBasic() {
    var ownerId: Int = -1
    var isPetPrivate: Boolean = false
    var isZoopixFollower: Boolean = false
    var isEngaged: Boolean = false
    var isBusiness: Boolean = false
    var businessType: String? = null
    var publicUrl: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, moving or dropping a
     * field on only one side shifts every later read. The id comes first because it feeds the
     * primary constructor.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        // A null string from the parcel becomes empty, because name and username are non-null.
        name = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        avatar = parcel.readParcelable(Avatar::class.java.classLoader)
        breed = parcel.readString()
        species = parcel.readString()
        ownerId = parcel.readInt()
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        isPetPrivate = parcel.readByte() != 0.toByte()
        isPetVerified = parcel.readByte() != 0.toByte()
        isPetRescued = parcel.readByte() != 0.toByte()
        isZoopixFollower = parcel.readByte() != 0.toByte()
        isEngaged = parcel.readByte() != 0.toByte()
        isBusiness = parcel.readByte() != 0.toByte()
        businessType = parcel.readString()
        petGuardian = parcel.readString()
        publicUrl = parcel.readString()
        followingStatus = parcel.readString()
        showPetMemorial = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeParcelable(avatar, flags)
        parcel.writeString(breed)
        parcel.writeString(species)
        parcel.writeInt(ownerId)
        parcel.writeByte(if (isPetPrivate) 1 else 0)
        parcel.writeByte(if (isPetVerified) 1 else 0)
        parcel.writeByte(if (isPetRescued) 1 else 0)
        parcel.writeByte(if (isZoopixFollower) 1 else 0)
        parcel.writeByte(if (isEngaged) 1 else 0)
        parcel.writeByte(if (isBusiness) 1 else 0)
        parcel.writeString(businessType)
        parcel.writeString(petGuardian)
        parcel.writeString(publicUrl)
        parcel.writeString(followingStatus)
        parcel.writeByte(if (showPetMemorial) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Compares the exact class, so a subclass instance is never equal. Inherited fields such as
     * name, avatar and followingStatus are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Pet
        if (id != other.id) return false
        if (ownerId != other.ownerId) return false
        if (isPetPrivate != other.isPetPrivate) return false
        if (isZoopixFollower != other.isZoopixFollower) return false
        if (isEngaged != other.isEngaged) return false
        if (isBusiness != other.isBusiness) return false
        if (businessType != other.businessType) return false
        if (publicUrl != other.publicUrl) return false
        return true
    }

    /**
     * Combines the same fields as equals with the multiplier 31, so equal pets hash alike. For
     * example, id 2 and ownerId 5 give 31*2+5 = 67 before the booleans are added.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + ownerId
        result = 31 * result + isPetPrivate.hashCode()
        result = 31 * result + isZoopixFollower.hashCode()
        result = 31 * result + isEngaged.hashCode()
        result = 31 * result + isBusiness.hashCode()
        result = 31 * result + (businessType?.hashCode() ?: 0)
        result = 31 * result + (publicUrl?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints only the id, in place of the data class output.
     */
    override fun toString(): String {
        return "Pet(id=$id)"
    }

    /**
     * Android finds this CREATOR to rebuild Pet objects from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Pet> {
        override fun createFromParcel(parcel: Parcel): Pet {
            return Pet(parcel)
        }

        override fun newArray(size: Int): Array<Pet?> {
            return arrayOfNulls(size)
        }
    }
}
