/*
 * Lists the group channels the user is invited to, fed by a SendBird SyncManager ChannelCollection
 * whose events are applied to ChatRequestListAdapter on the UI thread. The collection is rebuilt
 * from an empty list on each onResume and detached and removed on onPause, so events arrive only
 * while the fragment is visible. Further pages load when scrolling stops at the last row.
 * Accepting joins the channel and replaces this fragment with the chat, while declining removes
 * the row.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.ChannelEventAction
import com.sendbird.syncmanager.handler.ChannelCollectionHandler
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.sendbird.adapter.ChatRequestListAdapter
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

/**
 * All pending ZooChat requests (channels I am invited to), newest first; accepting one opens it.
 */
class ChatRequestListFragment : ZoopixFragment() {

    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mRequestListAdapter: ChatRequestListAdapter? = null
    private var mRequestCollection: ChannelCollection? = null

    /**
     * Events can arrive off the main thread, so they are posted to the UI thread; with no activity
     * attached the event is dropped. INSERT and MOVE pass the query's order so the adapter can
     * place rows; any other action is ignored.
     */
    private val mRequestCollectionHandler = ChannelCollectionHandler { collection, list, action ->
        activity?.runOnUiThread {
            when (action) {
                ChannelEventAction.INSERT -> mRequestListAdapter?.insertChannels(list, collection.query.order)
                ChannelEventAction.UPDATE -> mRequestListAdapter?.updateChannels(list)
                ChannelEventAction.MOVE -> mRequestListAdapter?.moveChannels(list, collection.query.order)
                ChannelEventAction.REMOVE -> mRequestListAdapter?.removeChannels(list)
                ChannelEventAction.CLEAR -> mRequestListAdapter?.clearChannelList()
                else -> Unit
            }
        }
    }

    override fun getContentName() = "chat_requests"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_chat_request_list, container, false)

        mRecyclerView = rootView.findViewById(R.id.recycler_chat_request_list)
        mRequestListAdapter = ChatRequestListAdapter()
        mLayoutManager = LinearLayoutManager(context)
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.adapter = mRequestListAdapter
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // More requests are loaded once the last one is in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLayoutManager?.findLastVisibleItemPosition() == (mRequestListAdapter?.itemCount ?: 0) - 1) {
                    mRequestCollection?.fetch { }
                }
            }
        })

        // A plain row click opens the channel without accepting the invitation.
        mRequestListAdapter?.mItemClickListener = { channel -> enterGroupChannel(channel) }
        mRequestListAdapter?.setAcceptRequestListener { channel -> acceptRequest(channel) }
        mRequestListAdapter?.setRejectRequestListener { channel -> rejectRequest(channel) }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? GroupChannelActivity)?.let {
            it.setActionBarTitle(getString(R.string.chat_requests))
            it.findViewById<ImageView>(R.id.img_add_chat_button)?.gone()
            it.findViewById<View>(R.id.img_info_chat)?.gone()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        // The handler is detached before removal so that no later event reaches the adapter while
        // paused.
        mRequestCollection?.setCollectionHandler(null)
        mRequestCollection?.remove()
        super.onPause()
    }

    private fun refresh() {
        // The old collection and its rows are dropped first so the new query does not duplicate
        // them.
        mRequestCollection?.remove()
        mRequestListAdapter?.clearChannelList()

        val query = GroupChannel.createMyGroupChannelListQuery().apply {
            // Empty channels are included so an invitation shows before any message exists; the
            // filter keeps only invited channels, limit sets the page size, and the order puts the
            // latest last message first.
            includeEmpty = true
            limit = REQUEST_LIST_LIMIT
            memberStateFilter = GroupChannelListQuery.MemberStateFilter.INVITED
            order = GroupChannelListQuery.Order.LATEST_LAST_MESSAGE
        }
        mRequestCollection = ChannelCollection(query)
        mRequestCollection?.setCollectionHandler(mRequestCollectionHandler)
        mRequestCollection?.fetch { }
    }

    private fun acceptRequest(channel: GroupChannel) {
        // With no context nothing happens, not even the tracking.
        val ctx = context ?: return
        AnalyticsUtils.trackCustomChatRequestsEvent("chat requests", "accept")
        channel.acceptInvitation(SendBirdUtil.getAccessCode(ctx, channel)) { e ->
            if (e != null) {
                // Failures are shown as a toast only if the fragment is still attached when the
                // callback runs.
                context?.let { Toast.makeText(it, e.message, Toast.LENGTH_LONG).show() }
            } else {
                enterGroupChannel(channel)
            }
        }
    }

    private fun rejectRequest(channel: GroupChannel) {
        AnalyticsUtils.trackCustomChatRequestsEvent("chat requests", "deny")
        channel.declineInvitation { e ->
            if (e != null) {
                context?.let { Toast.makeText(it, e.message, Toast.LENGTH_LONG).show() }
            } else {
                // Only this row is removed locally; the collection is not refetched.
                mRequestListAdapter?.removeChannels(listOf(channel))
            }
        }
    }

    private fun enterGroupChannel(channel: GroupChannel) {
        // Added to the back stack, so back returns to this list, whose onResume then rebuilds the
        // collection.
        fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container_group_channel, GroupChatFragment.newInstance(channel.url))
                ?.addToBackStack(null)
                ?.commit()
    }

    companion object {
        /**
         * Page size for each fetch of the invitation query.
         */
        private const val REQUEST_LIST_LIMIT = 15

        fun newInstance(): ChatRequestListFragment = ChatRequestListFragment()
    }
}
