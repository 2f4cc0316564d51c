/*
 * Data class holding one mutable unread count, with generated equals and copy.
 */
package com.dradavia.zoopix.android.network.api.response

data class UnreadMessagesCount (
    var unreadCount: Int
)
