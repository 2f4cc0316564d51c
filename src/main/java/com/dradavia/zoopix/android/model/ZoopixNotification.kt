/*
 * Holds one notification as Gson parses it from JSON and passes it between Android components as a
 * Parcelable. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, so any new field needs a matching write and read at the same position in both.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * As a data class, its equals, hashCode, copy and toString use only id. Two instances with id 5
 * are equal even if one is read and the other is not.
 */
data class ZoopixNotification(
    @SerializedName("_id") var id: Int
): Parcelable {
    var title: String? = ""
    var message: String = ""
    var type: String = ""
    var userId: Int = -1
    var petId: Int = -1
    var emitterUserId: Int = -1
    var emitterPetId: Int = -1
    var origin: String = "NOTIFICATIONS"
    var petShowId: Int = -1
    var commentId: Int = -1
    var petShowCommentId: Int = -1

    var emitterPetUsername: String? = null
    var emitterAvatar: Avatar? = null
    var read: Boolean = false
    var createdAt: Date? = null
    var post: Post? = null
    var petShowPost: Post? = null

    constructor(parcel: Parcel) : this(
        parcel.readInt()
    ) {
        // A null title is written as null and comes back as "", so title is never null after a
        // round trip through a Parcel.
        title = parcel.readString() ?: ""
        message = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        userId = parcel.readInt()
        petId = parcel.readInt()
        emitterUserId = parcel.readInt()
        emitterPetId = parcel.readInt()
        emitterPetUsername = parcel.readString()
        read = parcel.readByte() != 0.toByte()
        (parcel.readValue(Long::class.java.classLoader) as? Long)?.let {
            createdAt = Date(it)
        }
        // Both posts are read with Post's class loader in the order they were written, post first
        // and then petShowPost.
        post = parcel.readParcelable(Post::class.java.classLoader)
        petShowPost = parcel.readParcelable(Post::class.java.classLoader)
        origin = parcel.readString() ?: "NOTIFICATIONS"
        petShowId = parcel.readInt()
        commentId = parcel.readInt()
        petShowCommentId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(type)
        parcel.writeInt(userId)
        parcel.writeInt(petId)
        parcel.writeInt(emitterUserId)
        parcel.writeInt(emitterPetId)
        parcel.writeString(emitterPetUsername)
        parcel.writeByte(if (read) 1 else 0)
        parcel.writeValue(createdAt?.time)
        parcel.writeParcelable(post, flags)
        parcel.writeParcelable(petShowPost, flags)
        parcel.writeString(origin)
        parcel.writeInt(petShowId)
        parcel.writeInt(commentId)
        parcel.writeInt(petShowCommentId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ZoopixNotification> {
        override fun createFromParcel(parcel: Parcel): ZoopixNotification {
            return ZoopixNotification(parcel)
        }

        override fun newArray(size: Int): Array<ZoopixNotification?> {
            return arrayOfNulls(size)
        }
    }


}
