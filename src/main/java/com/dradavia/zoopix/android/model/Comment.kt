/*
 * A post comment that nests its replies as further Comment objects, parcels all of its state, and
 * compares by every field. Parcelling recurses through replies and latestReply using the same
 * CREATOR, so the read order in the parcel constructor must match writeToParcel step for step.
 * commenterPet turns the commenter fields into a Pet on each access.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Comment(
    @SerializedName("_id")
    var id: Int,
) : Parcelable {
    var comment: String = ""
    var username: String = ""
    var name: String = ""
    var commenterPetId: Int = -1
    var commenterUserId: Int = -1
    var replies: ArrayList<Comment>? = ArrayList()
    var parentCommentId = -1
    var postId = -1
    var petShowPostId = -1
    var petTags: ArrayList<String>? = ArrayList()
    var links: ArrayList<Link> = ArrayList()

    /**
     * Properties declared further down, such as avatar and liked, are initialised while delegating
     * to the primary constructor, so the assignments in this body are not overwritten.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        comment = parcel.readString().orEmpty()
        username = parcel.readString().orEmpty()
        name = parcel.readString().orEmpty()
        commenterPetId = parcel.readInt()
        liked = parcel.readByte() != 0.toByte()
        likesCount = parcel.readLong()
        repliesCount = parcel.readLong()
        // A fresh list is made because readTypedList fills the list it is given; each reply is
        // rebuilt by this same constructor through CREATOR.
        replies = ArrayList()
        parcel.readTypedList(replies, CREATOR)
        repliesAreVisible = parcel.readByte() != 0.toByte()
        // readTypedObject reads the presence marker that writeTypedObject wrote, so a missing
        // latest reply comes back as null.
        latestReply = parcel.readTypedObject(CREATOR)
        commenterUserId = parcel.readInt()
        parentCommentId = parcel.readInt()
        postId = parcel.readInt()
        petShowPostId = parcel.readInt()
        // Fills the list that the petTags initializer created rather than a new one.
        parcel.readStringList(petTags)
        // writeValue stored either null or a boxed Long of epoch milliseconds, so null stays null
        // and, for example, 1000 becomes a Date one second after the epoch.
        createdAt = parcel.readValue(Long::class.java.classLoader)?.let {
            val ts = it as Long
            Date(ts)
        }
        avatar = parcel.readParcelable(Avatar::class.java.classLoader)
        links = ArrayList()
        parcel.readTypedList(links, Link.CREATOR)
    }

    /**
     * The write order here is the contract the parcel constructor reads back, so a new field must
     * go in the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(comment)
        parcel.writeString(username)
        parcel.writeString(name)
        parcel.writeInt(commenterPetId)
        parcel.writeByte(if (liked) 1.toByte() else 0.toByte())
        parcel.writeLong(likesCount)
        parcel.writeLong(repliesCount)
        parcel.writeTypedList(replies)
        parcel.writeByte(if (repliesAreVisible) 1.toByte() else 0.toByte())
        parcel.writeTypedObject(latestReply, flags)
        parcel.writeInt(commenterUserId)
        parcel.writeInt(parentCommentId)
        parcel.writeInt(postId)
        parcel.writeInt(petShowPostId)
        parcel.writeStringList(petTags)
        parcel.writeValue(createdAt?.time)
        parcel.writeParcelable(avatar, flags)
        parcel.writeTypedList(links)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Overrides the data-class equals, which would check id alone, so two comments match only if
     * every field is equal, including nested replies and latestReply.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Comment

        if (id != other.id) return false
        if (comment != other.comment) return false
        if (username != other.username) return false
        if (name != other.name) return false
        if (avatar != other.avatar) return false
        if (commenterPetId != other.commenterPetId) return false
        if (commenterUserId != other.commenterUserId) return false
        if (createdAt != other.createdAt) return false
        if (liked != other.liked) return false
        if (likesCount != other.likesCount) return false
        if (repliesCount != other.repliesCount) return false
        if (replies != other.replies) return false
        if (repliesAreVisible != other.repliesAreVisible) return false
        if (latestReply != other.latestReply) return false
        if (parentCommentId != other.parentCommentId) return false
        if (postId != other.postId) return false
        if (petShowPostId != other.petShowPostId) return false
        if (petTags != other.petTags) return false

        return links == other.links
    }

    /**
     * Mixes the same fields as equals with the usual multiply-by-31 step so that equal comments
     * hash alike; Int fields are added directly and null fields add 0.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + comment.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + commenterPetId
        result = 31 * result + commenterUserId
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + liked.hashCode()
        result = 31 * result + likesCount.hashCode()
        result = 31 * result + repliesCount.hashCode()
        result = 31 * result + (replies?.hashCode() ?: 0)
        result = 31 * result + repliesAreVisible.hashCode()
        result = 31 * result + (latestReply?.hashCode() ?: 0)
        result = 31 * result + parentCommentId
        result = 31 * result + postId
        result = 31 * result + petShowPostId
        result = 31 * result + (petTags?.hashCode() ?: 0)
        result = 31 * result + links.hashCode()
        return result
    }

    var avatar: Avatar? = null
    var liked = false
    var likesCount: Long = 0
    var repliesCount: Long = 0
    var repliesAreVisible = false
    var latestReply: Comment? = null
    var createdAt: Date? = null

    /**
     * Computed on each read as a new Pet keyed by commenterPetId that carries the commenter's user
     * id, username, name and avatar; changes to it do not flow back to this comment.
     */
    val commenterPet: Pet
        get() {
            return Pet(commenterPetId).apply {
                ownerId = commenterUserId
                username = this@Comment.username
                name = this@Comment.name
                avatar = this@Comment.avatar
            }
        }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }
}
