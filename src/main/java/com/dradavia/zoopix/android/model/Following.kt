/*
 * Models one follow relation between two users: the username, id and user id of each side, plus
 * the relation's status. The primary id is parcelled first, then the seven body properties in a
 * fixed order that the Parcel constructor must read back the same way. Only id is a constructor
 * parameter, so equals and hashCode of this data class compare the id alone.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Following(
        @SerializedName("_id") var id: Int): Parcelable {
    var followingStatus: String = ""
    var usernameFollowing: String = ""
    /**
     * -1 stays in place for any id that neither the JSON nor a parcel supplies.
     */
    var followingId: Int = -1
    var followingUserId: Int = -1
    var usernameFollower: String = ""
    var followerId: Int = -1
    var followerUserId: Int = -1

    constructor(parcel: Parcel) : this(
            parcel.readInt()
    ) {
        // A null string read here becomes empty text, which keeps these properties non-null.
        followingStatus = parcel.readString() ?: ""
        usernameFollowing = parcel.readString() ?: ""
        followingId = parcel.readInt()
        followingUserId = parcel.readInt()
        usernameFollower = parcel.readString() ?: ""
        followerId = parcel.readInt()
        followerUserId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(followingStatus)
        parcel.writeString(usernameFollowing)
        parcel.writeInt(followingId)
        parcel.writeInt(followingUserId)
        parcel.writeString(usernameFollower)
        parcel.writeInt(followerId)
        parcel.writeInt(followerUserId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Following> {
        override fun createFromParcel(parcel: Parcel): Following {
            return Following(parcel)
        }

        override fun newArray(size: Int): Array<Following?> {
            return arrayOfNulls(size)
        }
    }


}
