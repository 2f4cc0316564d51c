package com.dradavia.zoopix.android.sendbird.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil

/**
 * The chat list: the joined channels, with a pending chat request at the top. The list handling
 * and the request row come from ChatRequestListAdapter; this adds the channel rows.
 */
class GroupChannelListAdapter : ChatRequestListAdapter() {

    interface OnItemClickListener {
        fun onItemClick(channel: GroupChannel)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(channel: GroupChannel, position: Int)
    }

    private var mItemLongClickListener: OnItemLongClickListener? = null
    private var viewMoreRequestsListener: (() -> Unit)? = null
    private var itemMovedToTopListener: (() -> Unit)? = null

    /**
     * Urls of the channels added as requests; every other channel is a joined chat.
     */
    private val requestUrls = mutableSetOf<String>()

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mItemClickListener = { listener.onItemClick(it) }
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mItemLongClickListener = listener
    }

    fun setViewMoreRequestsListener(listener: () -> Unit) {
        viewMoreRequestsListener = listener
    }

    fun setOnItemMovedToTopListener(listener: () -> Unit) {
        itemMovedToTopListener = listener
    }

    fun hasRequest(): Boolean = mChannelList.any { it.url in requestUrls }

    /**
     * A request is shown at the top, above the chats.
     */
    fun addRequest(channel: GroupChannel) {
        requestUrls.add(channel.url)
        mChannelList.add(0, channel)
        notifyItemInserted(0)
        itemMovedToTopListener?.invoke()
    }

    fun removeFirstChannel() {
        if (mChannelList.isNotEmpty()) {
            requestUrls.remove(mChannelList.removeAt(0).url)
            notifyItemRemoved(0)
        }
    }

    override fun getItemViewType(position: Int): Int =
        if (mChannelList[position].url in requestUrls) VIEW_TYPE_REQUEST else VIEW_TYPE_CHANNEL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_REQUEST) {
            return super.onCreateViewHolder(parent, viewType)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_channel, parent, false)
        return ChannelHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChannelHolder) {
            holder.bind(mChannelList[position])
        } else {
            super.onBindViewHolder(holder, position)
            // The request at the top offers the full request list when more are waiting.
            holder.itemView.findViewById<TextView>(R.id.txt_view_more_requests)?.let { more ->
                if (PreferenceUtils.hasManyRequests) {
                    more.visible()
                    more.setOnClickListener { viewMoreRequestsListener?.invoke() }
                }
            }
        }
    }

    inner class ChannelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal fun bind(channel: GroupChannel) {
            val context = itemView.context
            val pet = SendBirdUtil.getOtherPetFromChannel(context, channel)
            ImageUtils.loadAvatar(
                context, ImageUtils.getPetAvatarUrl(pet?.petId),
                itemView.findViewById<ImageView>(R.id.image_group_channel_list_avatar), false
            )
            itemView.findViewById<TextView>(R.id.text_group_channel_list_name).text = pet?.username ?: channel.name

            val lastMessage = channel.lastMessage
            itemView.findViewById<TextView>(R.id.text_group_channel_list_message).text = when (lastMessage) {
                is UserMessage -> lastMessage.message
                is FileMessage -> lastMessage.name
                else -> ""
            }
            itemView.findViewById<TextView>(R.id.text_group_channel_list_date).text =
                if (lastMessage != null) DateUtils.getRelativeTimeSpanString(lastMessage.createdAt) else ""

            val unread = itemView.findViewById<TextView>(R.id.text_group_channel_list_unread_count)
            if (channel.unreadMessageCount > 0) {
                unread.text = channel.unreadMessageCount.toString()
                unread.visible()
            } else {
                unread.gone()
            }

            itemView.setOnClickListener { mItemClickListener?.invoke(channel) }
            itemView.setOnLongClickListener {
                mItemLongClickListener?.onItemLongClick(channel, adapterPosition)
                true
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_REQUEST = 1
        private const val VIEW_TYPE_CHANNEL = 2
    }
}
