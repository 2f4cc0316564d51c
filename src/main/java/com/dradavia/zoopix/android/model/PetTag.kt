/*
 * Holds one pet tag on a post, filled from JSON by Gson (key "_id" maps to id) and passed between
 * Android components as a Parcelable.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Only id is in the primary constructor, so the generated equals, hashCode and copy use id alone:
 * two tags with the same id are equal even if their other fields differ.
 */
data class PetTag(@SerializedName("_id") var id: Int) : Parcelable {
    var petId: Int = 0
    var postId: Int = 0
    var taggerPetId: Int = 0
    var x = .0f
    var y = .0f
    var width = 1f
    var height = 1f
    var pet: Pet? = null

    /**
     * Reads values in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        petId = parcel.readInt()
        postId = parcel.readInt()
        taggerPetId = parcel.readInt()
        x = parcel.readFloat()
        y = parcel.readFloat()
        width = parcel.readFloat()
        height = parcel.readFloat()
        // The typed read and write put a presence marker first, so a null pet comes back as null.
        pet = parcel.readTypedObject(Pet.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(petId)
        parcel.writeInt(postId)
        parcel.writeInt(taggerPetId)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
        parcel.writeTypedObject(pet, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetTag> {
        override fun createFromParcel(parcel: Parcel): PetTag {
            return PetTag(parcel)
        }

        override fun newArray(size: Int): Array<PetTag?> {
            return arrayOfNulls(size)
        }
    }
}
