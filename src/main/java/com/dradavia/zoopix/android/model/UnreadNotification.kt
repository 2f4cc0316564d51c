/*
 * Carries an unread count for one notification type, with an aggregation flag and an optional
 * group type, and flattens it to a Parcel. Both enum values are written by their names and read
 * back through readType. readType maps each known name to its constant and anything else to null.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable

data class UnreadNotification(
        var type: NotificationType,
        var count: Int,

        // Will be set to true if the notification is aggregated
        var isAggregated: Boolean = false,

        // Group type of the notification, if any
        var notificationGroup: NotificationType? = null
): Parcelable {
    /**
     * Reads in write order: type, count, flag byte, then group. An unknown or null type name falls
     * back to OTHER, while an unknown group stays null.
     */
    constructor(parcel: Parcel) : this(
            readType(parcel.readString()) ?: NotificationType.OTHER,
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            readType(parcel.readString())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeInt(count)
        parcel.writeByte(if (isAggregated) 1 else 0)
        parcel.writeString(notificationGroup?.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UnreadNotification> {
        /**
         * Matches only the eight listed names, so any constant not listed here, such as OTHER,
         * reads back as null rather than as itself.
         */
        private fun readType(type: String?): NotificationType? {
            return when (type) {
                NotificationType.BIRTHDAY.name -> NotificationType.BIRTHDAY
                NotificationType.COMMENT.name -> NotificationType.COMMENT
                NotificationType.FOLLOW.name -> NotificationType.FOLLOW
                NotificationType.MENTION.name -> NotificationType.MENTION
                NotificationType.PETSHOW.name -> NotificationType.PETSHOW
                NotificationType.PET_TAGGED_IN_PHOTO.name -> NotificationType.PET_TAGGED_IN_PHOTO
                NotificationType.POST_LIKED.name -> NotificationType.POST_LIKED
                NotificationType.ZOOPIX_NEWS.name -> NotificationType.ZOOPIX_NEWS
                else -> null
            }
        }

        override fun createFromParcel(parcel: Parcel): UnreadNotification {
            return UnreadNotification(parcel)
        }

        override fun newArray(size: Int): Array<UnreadNotification?> {
            return arrayOfNulls(size)
        }
    }
}
