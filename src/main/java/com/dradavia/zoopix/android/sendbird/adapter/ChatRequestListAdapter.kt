/*
 * Shows pending chat-request channels in a RecyclerView, one row per GroupChannel with the other
 * pet's avatar and name, this user's pet avatar, and accept and reject buttons. All rows come from
 * mChannelList, whose indexes are the adapter positions. The insert, update, move and remove
 * methods change that list and send the matching RecyclerView notifications, using
 * SyncManagerUtils to find positions. The click, long-click, accept and reject callbacks are read
 * only when a row is tapped, so setting them before or after binding behaves the same.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.sendbird.util.SyncManagerUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.SendBirdUtil

open class ChatRequestListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Protected so subclasses can read and change the rows; any change made here must be followed
     * by a notify call, or the RecyclerView falls out of step.
     */
    protected val mChannelList: MutableList<GroupChannel> = mutableListOf()

    /**
     * Public and settable directly, unlike the other three callbacks, which have setter methods.
     */
    var mItemClickListener: ((GroupChannel) -> Unit)? = null
    private var mItemRequestLongClickListener: ((GroupChannel) -> Unit)? = null
    private var acceptRequestListener: ((GroupChannel) -> Unit)? = null
    private var rejectRequestListener: ((GroupChannel) -> Unit)? = null

    fun setMItemRequestLongClickListener(listener: (GroupChannel) -> Unit) {
        mItemRequestLongClickListener = listener
    }

    fun setAcceptRequestListener(listener: (GroupChannel) -> Unit) {
        acceptRequestListener = listener
    }

    fun setRejectRequestListener(listener: (GroupChannel) -> Unit) {
        rejectRequestListener = listener
    }

    fun clearChannelList() {
        mChannelList.clear()
        // A full refresh is used because every row is gone at once.
        notifyDataSetChanged()
    }

    /**
     * viewType is ignored, so every row uses the message-request layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val context: Context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.list_item_message_request, parent, false)
        holder = ChatRequestHolder(view)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Always true here, since onCreateViewHolder only creates ChatRequestHolder.
        if (holder is ChatRequestHolder) {
            holder.bind(mChannelList[position])
        }
    }

    override fun getItemCount(): Int {
        return mChannelList.size
    }

    /**
     * Each insert shifts the rows after it, so one full refresh at the end replaces per-item
     * notifications. A negative index from findIndexOfChannel means the channel is dropped.
     */
    fun insertChannels(channelList: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        for (channel in channelList) {
            val position: Int = SyncManagerUtils.findIndexOfChannel(
                mChannelList, channel, order
            )
            if (position >= 0) {
                mChannelList.add(position, channel)
            }
        }
        notifyDataSetChanged()
    }

    fun updateChannels(channelList: List<GroupChannel>) {
        for (channel in channelList) {
            val position: Int = SyncManagerUtils.getIndexOfChannel(mChannelList, channel)
            // Channels not already listed are ignored; this method never adds rows.
            if (position != -1) {
                mChannelList[position] = channel
                notifyItemChanged(position)
            }
        }
    }

    fun moveChannels(channelList: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        for (channel in channelList) {
            val oldPosition: Int = SyncManagerUtils.getIndexOfChannel(mChannelList, channel)
            // The target index is computed while the channel is still in the list and used after
            // removal. For example, with 5 rows, old 1 and new 3, removal leaves 4 rows and the
            // channel is put back at index 3.
            val newPosition: Int = SyncManagerUtils.findIndexOfChannel(
                mChannelList, channel, order
            )
            if (oldPosition == -1 || newPosition == -1) {
                continue
            }
            mChannelList.removeAt(oldPosition)
            mChannelList.add(newPosition, channel)
            notifyItemMoved(oldPosition, newPosition)
            // notifyItemMoved only moves the view and does not rebind it, so this call refreshes
            // the row's content at its new place.
            notifyItemChanged(newPosition)
        }
    }

    fun removeChannels(channelList: List<GroupChannel>) {
        for (channel in channelList) {
            val index: Int = SyncManagerUtils.getIndexOfChannel(mChannelList, channel)
            if (index == -1) {
                continue
            }
            // Rows are removed one at a time, so each later lookup runs against the shortened
            // list.
            mChannelList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    inner class ChatRequestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal fun bind(channel: GroupChannel) {
            val context: Context? = itemView.context
            // Without a context the row is left showing whatever its recycled view held before.
            if (context != null) {
                val moreRequestsText = itemView.findViewById<TextView>(R.id.txt_view_more_requests)
                moreRequestsText.gone()
                val pet = SendBirdUtil.getOtherPetFromChannel(context, channel)
                val avatarUrl = ImageUtils.getPetAvatarUrl(pet?.petId)
                val avatarImageView = itemView.findViewById<ImageView>(R.id.image_requester_avatar)
                ImageUtils.loadAvatar(context, avatarUrl, avatarImageView, false)
                val username = itemView.findViewById<TextView>(R.id.txt_requester_username)
                val userName = pet?.username ?: "Unknown user"
                username.text = userName
                val myPet = SendBirdUtil.getMyPetFromChannel(context, channel)
                // The receiver avatar loads only when this user's pet is found. Otherwise the
                // recycled image view keeps its previous picture.
                if (myPet != null) {
                    val myAvatarUrl = ImageUtils.getPetAvatarUrl(myPet.petId)
                    val myAvatarImageView = itemView.findViewById<ImageView>(R.id.image_receiver_avatar)
                    ImageUtils.loadAvatar(context, myAvatarUrl, myAvatarImageView, false)
                }
                itemView.setOnClickListener {
                    mItemClickListener?.invoke(channel)
                }
                itemView.findViewById<RelativeLayout>(R.id.btn_accept).setOnClickListener {
                    acceptRequestListener?.invoke(channel)
                }
                itemView.findViewById<RelativeLayout>(R.id.btn_reject).setOnClickListener {
                    rejectRequestListener?.invoke(channel)
                }
                // The safe call skips this step when the layout has no separator view.
                itemView.findViewById<View>(R.id.separator)?.gone()
                itemView.setOnLongClickListener {
                    mItemRequestLongClickListener?.invoke(channel)
                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire.
                    return@setOnLongClickListener true
                }
            }
        }
    }

}
