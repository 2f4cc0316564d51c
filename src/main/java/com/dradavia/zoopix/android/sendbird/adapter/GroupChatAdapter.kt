/*
 * Keeps one chat's messages in a list ordered from newest at index 0 to oldest, alongside two
 * tables keyed by request id: the sends reported as failed and the upload percentages. Callers
 * change the list through insert, update, remove, addFirst and the mark and progress methods. Each
 * of these finds its row by message id or request id and notifies only that position, while clear
 * resets the list and both tables. Binding picks one of two layouts by whether the sender is the
 * current SendBird user, then shows text or an image, wires click listeners by content type, and
 * sets a status line from the two tables.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible

/**
 * The messages of one chat, newest first (the list is laid out reversed). Messages sent from
 * here show their state (sending, failed, upload progress) until the server confirms them.
 */
class GroupChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onUserMessageItemClick(message: UserMessage)
        fun onFileMessageItemClick(message: FileMessage)
    }

    interface OnItemLongClickListener {
        fun onUserMessageItemLongClick(message: BaseMessage, position: Int)
    }

    /**
     * Kept in descending createdAt order, so index 0 is the newest message; insert relies on this
     * order to find each new message's slot.
     */
    private val mMessageList: MutableList<BaseMessage> = mutableListOf()
    /**
     * A request id stays here from markMessageFailed until markMessageSent confirms that id or
     * clear runs; while present it outranks any progress in bindStatus.
     */
    private val failedRequestIds = mutableSetOf<String>()
    /**
     * Percent per request id, written by setFileProgressPercent; bindStatus shows it only while it
     * is under 100.
     */
    private val fileProgress = mutableMapOf<String, Int>()
    private var mChannel: GroupChannel? = null
    private var mItemClickListener: OnItemClickListener? = null
    private var mItemLongClickListener: OnItemLongClickListener? = null

    fun setItemClickListener(listener: OnItemClickListener) {
        mItemClickListener = listener
    }

    fun setItemLongClickListener(listener: OnItemLongClickListener) {
        mItemLongClickListener = listener
    }

    fun setChannel(channel: GroupChannel) {
        mChannel = channel
    }

    /**
     * Each message goes to its place by creation time; one already listed is replaced.
     */
    fun insert(messages: List<BaseMessage>) {
        for (message in messages) {
            // A message already listed is overwritten in place and keeps its position, even if its
            // createdAt differs from the old copy's.
            val existing = indexOf(message)
            if (existing >= 0) {
                mMessageList[existing] = message
                notifyItemChanged(existing)
                continue
            }
            // The slot is the first message older than the new one. Example with createdAt [300,
            // 200, 100]: 150 finds index 2 and gives [300, 200, 150, 100]; 400 finds index 0. A
            // message with the same createdAt as a listed one goes after it.
            var index = mMessageList.indexOfFirst { it.createdAt < message.createdAt }
            // No older message, including on an empty list: the message is appended at the oldest
            // end. Example: 50 into the list above gets index 3.
            if (index < 0) index = mMessageList.size
            mMessageList.add(index, message)
            notifyItemInserted(index)
        }
    }

    fun update(messages: List<BaseMessage>) {
        for (message in messages) {
            // Messages not already in the list are ignored rather than added.
            val index = indexOf(message)
            if (index >= 0) {
                mMessageList[index] = message
                notifyItemChanged(index)
            }
        }
    }

    fun remove(messages: List<BaseMessage>) {
        for (message in messages) {
            // The index is looked up again for each message because every removal shifts the rows
            // after it.
            val index = indexOf(message)
            if (index >= 0) {
                mMessageList.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    fun clear() {
        mMessageList.clear()
        // The failure and progress tables are keyed by request id, so they are emptied together
        // with the list.
        failedRequestIds.clear()
        fileProgress.clear()
        notifyDataSetChanged()
    }

    /**
     * A message being sent goes to the newest end of the list.
     */
    fun addFirst(message: BaseMessage) {
        // No duplicate check is made here; markMessageSent calls this only when no row carries the
        // confirmed request id.
        mMessageList.add(0, message)
        notifyItemInserted(0)
    }

    fun markAllMessagesAsRead() {
        // Does nothing on the channel if setChannel was never called, but every row is still
        // rebound.
        mChannel?.markAsRead()
        notifyDataSetChanged()
    }

    /**
     * The confirmed message replaces the pending one with the same request id.
     */
    fun markMessageSent(message: UserMessage) {
        failedRequestIds.remove(message.requestId)
        // The pending row is matched by request id alone, because its message id is 0 until the
        // server assigns one.
        val index = mMessageList.indexOfFirst { requestIdOf(it) == message.requestId }
        if (index >= 0) {
            mMessageList[index] = message
            notifyItemChanged(index)
        } else {
            addFirst(message)
        }
    }

    fun markMessageFailed(requestId: String) {
        // The id is recorded even when no row has it yet, so a row that arrives later still shows
        // as failed.
        failedRequestIds.add(requestId)
        // The progress entry is dropped so that a later percent cannot mask the failure.
        fileProgress.remove(requestId)
        val index = mMessageList.indexOfFirst { requestIdOf(it) == requestId }
        if (index >= 0) notifyItemChanged(index)
    }

    fun setFileProgressPercent(message: FileMessage, percent: Int) {
        // Stored even when the row is not listed yet; the row picks the value up when it is bound.
        fileProgress[message.requestId] = percent
        val index = mMessageList.indexOfFirst { requestIdOf(it) == message.requestId }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount(): Int = mMessageList.size

    /**
     * With no current SendBird user, isMine is false and every row uses the other-sender layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (isMine(mMessageList[position])) VIEW_TYPE_MINE else VIEW_TYPE_OTHER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == VIEW_TYPE_MINE) R.layout.list_item_group_chat_me else R.layout.list_item_group_chat_other
        // Both layouts share one holder; the status view is looked up as nullable, so a layout
        // without txt_status just shows no status line.
        return MessageHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MessageHolder).bind(mMessageList[position], position, getItemViewType(position) == VIEW_TYPE_MINE)
    }

    /**
     * A message id counts only when it is non-zero, because pending messages all have 0 and would
     * otherwise match each other. Request ids are the fallback, so a confirmed message finds its
     * pending row. Example: pending id 0 with request "r1" matches confirmed id 42 with request
     * "r1".
     */
    private fun indexOf(message: BaseMessage): Int = mMessageList.indexOfFirst {
        (message.messageId != 0L && it.messageId == message.messageId) ||
            (requestIdOf(message) != null && requestIdOf(it) == requestIdOf(message))
    }

    /**
     * Only user and file messages carry a request id; other kinds can match only by a non-zero
     * message id.
     */
    private fun requestIdOf(message: BaseMessage): String? = when (message) {
        is UserMessage -> message.requestId
        is FileMessage -> message.requestId
        else -> null
    }

    private fun isMine(message: BaseMessage): Boolean {
        // Also false when the message has no sender.
        val myId = SendBird.getCurrentUser()?.userId ?: return false
        return message.sender?.userId == myId
    }

    inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text = itemView.findViewById<TextView>(R.id.txt_message)
        private val image = itemView.findViewById<ImageView>(R.id.img_file)
        private val date = itemView.findViewById<TextView>(R.id.txt_date)
        private val status: TextView? = itemView.findViewById(R.id.txt_status)

        internal fun bind(message: BaseMessage, position: Int, mine: Boolean) {
            val context = itemView.context
            date.text = DateUtils.getRelativeTimeSpanString(message.createdAt)
            // The listeners are read at bind time, so a listener set later reaches only rows bound
            // after that.
            val clickListener = mItemClickListener
            val longClickListener = mItemLongClickListener
            // Holders are recycled, so both listeners are cleared first; otherwise a row could
            // keep the listener of the message it showed before.
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener(null)

            when (message) {
                is UserMessage -> {
                    text.visible()
                    image.gone()
                    text.text = message.message
                    if (clickListener != null) {
                        itemView.setOnClickListener(
                            if (mine) MyUserMessageClickListener(clickListener, message)
                            else OtherUserMessageClickListener(clickListener, message)
                        )
                    }
                    if (longClickListener != null) {
                        itemView.setOnLongClickListener(
                            if (mine) MyUserMessageLongClickListener(longClickListener, message, position)
                            else OtherUserMessageLongClickListener(longClickListener, message, position)
                        )
                    }
                }
                is FileMessage -> {
                    // Matched by prefix in lower case: "image/jpeg" and "video/mp4" load the file
                    // URL into the image view, while anything else shows the file's name as text.
                    val type = message.type.toLowerCase()
                    if (type.startsWith("image") || type.startsWith("video")) {
                        image.visible()
                        text.gone()
                        Glide.with(context).load(message.url).into(image)
                    } else {
                        text.visible()
                        image.gone()
                        text.text = message.name
                    }
                    if (clickListener != null) {
                        itemView.setOnClickListener(
                            when {
                                // Only the type prefix and ownership choose the listener class,
                                // which receives the shared item click listener and the message.
                                type.startsWith("image") -> if (mine) MyImageFileMessageClickListener(clickListener, message)
                                    else OtherImageFileMessageClickListener(clickListener, message)
                                type.startsWith("video") -> if (mine) MyVideoFileMessageClickListener(clickListener, message)
                                    else OtherVideoFileMessageClickListener(clickListener, message)
                                else -> if (mine) MyFileMessageClickListener(clickListener, message)
                                    else OtherFileMessageClickListener(clickListener, message)
                            }
                        )
                    }
                    // File messages get a long-click listener only when they are mine; user
                    // messages get one either way. The position is captured at bind time.
                    if (mine && longClickListener != null) {
                        itemView.setOnLongClickListener(
                            when {
                                type.startsWith("image") -> MyImageFileMessageLongClickListener(longClickListener, message, position)
                                type.startsWith("video") -> MyVideoFileMessageLongClickListener(longClickListener, message, position)
                                else -> MyFileMessageLongClickListener(longClickListener, message, position)
                            }
                        )
                    }
                }
                else -> {
                    text.gone()
                    image.gone()
                }
            }

            status?.let { bindStatus(it, message) }
        }

        /**
         * Priority: failed, then a percent under 100, then "sending" while the message id is 0,
         * else hidden. Example: progress 40 shows "40%"; progress 100 with message id 0 shows
         * sending.
         */
        private fun bindStatus(status: TextView, message: BaseMessage) {
            val requestId = requestIdOf(message)
            val progress = requestId?.let { fileProgress[it] }
            when {
                requestId != null && requestId in failedRequestIds -> {
                    status.setText(R.string.chat_message_failed)
                    status.visible()
                }
                progress != null && progress < 100 -> {
                    status.text = "$progress%"
                    status.visible()
                }
                message.messageId == 0L -> {
                    status.setText(R.string.chat_message_sending)
                    status.visible()
                }
                else -> status.gone()
            }
        }
    }

    companion object {
        /**
         * Returned by getItemViewType and read back in onCreateViewHolder to pick the layout.
         */
        private const val VIEW_TYPE_MINE = 1
        private const val VIEW_TYPE_OTHER = 2
    }
}
