package com.dradavia.zoopix.android.sendbird.util

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery

object SyncManagerUtils {

    /**
     * The position of the channel (by url) in the list, or -1.
     */
    fun getIndexOfChannel(channels: List<GroupChannel>, channel: GroupChannel): Int =
        channels.indexOfFirst { it.url == channel.url }

    /**
     * Where the channel goes in a list kept in the query order: the number of the other channels that come
     * before it.
     */
    fun findIndexOfChannel(channels: List<GroupChannel>, channel: GroupChannel, order: GroupChannelListQuery.Order): Int =
        channels.count { it.url != channel.url && comesBefore(it, channel, order) }

    private fun comesBefore(a: GroupChannel, b: GroupChannel, order: GroupChannelListQuery.Order): Boolean =
        when (order) {
            GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> lastActivity(a) > lastActivity(b)
            GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> a.name.orEmpty() < b.name.orEmpty()
            else -> a.createdAt > b.createdAt
        }

    private fun lastActivity(channel: GroupChannel): Long = channel.lastMessage?.createdAt ?: channel.createdAt
}
