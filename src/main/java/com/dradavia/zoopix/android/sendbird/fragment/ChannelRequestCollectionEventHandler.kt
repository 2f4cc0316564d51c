/*
 * Handles sync events for the channel-invitation collection, sharing the fragment's adapter with
 * the main channel list. On INSERT only the first channel of the event is examined. It is added to
 * the adapter as a request, or declined when its other member is blocked, cannot be resolved or
 * there is no adapter. Each decline asks the fragment for the next request in its callback. The
 * other actions mirror the main handler, but the search view is left alone and pull-to-refresh is
 * not touched.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.sendbird.android.GroupChannel
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.ChannelEventAction
import com.sendbird.syncmanager.handler.ChannelCollectionHandler
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import timber.log.Timber

internal class ChannelRequestCollectionEventHandler(private val fragment: GroupChannelListFragment) :
	ChannelCollectionHandler {
	override fun onChannelEvent(
		collection: ChannelCollection,
		list: List<GroupChannel>,
		action: ChannelEventAction
	) {
		if (Timber.treeCount() > 0) Timber.d(">>> SyncManager - onChannelRequestEvent: size = ${list.size}  action = $action")
		if (fragment.activity == null) return
		fragment.activity?.runOnUiThread {
			when(action) {
				ChannelEventAction.INSERT -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter INSERT request")
					PreferenceUtils.setHasMessages(true)
					fragment.requireView().findViewById<ConstraintLayout>(R.id.empty_search_container)?.gone()
					fragment.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.search_text_view)?.visible()
					fragment.requireView().findViewById<LinearLayout>(R.id.linear_empty_chat_list)?.gone()
					fragment.requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.visible()
					// The request is declined when the other member is blocked, unknown, or cannot be added
					fragment.context?.let {
						// isOpen becomes true once the channel is either added or already
						// declined, so the fallback below cannot decline a second time.
						var isOpen = false
						SendBirdUtil.getOtherMemberFromChannel(it, list[0])?.let { otherMember ->
							if (otherMember.isBlockedByMe) {
								// The next request is fetched only after the decline completes, so
								// requests are pulled one at a time.
								list[0].declineInvitation {
									fragment.fetchNextRequest()
								}
								isOpen = true
							}
							else {
								if (Timber.treeCount() > 0) Timber.d(">>> add request from request collection handler")
								fragment.mChannelListAdapter?.let { adapter ->
									adapter.addRequest(list[0])
									isOpen = true
								}
							}
						}
						// Reached when no other member was found or the adapter is null.
						if (!isOpen) {
							list[0].declineInvitation {
								fragment.fetchNextRequest()
							}
						}
					}
				}
				ChannelEventAction.UPDATE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter UPDATE request")
					fragment.mChannelListAdapter?.updateChannels(list)
				}
				ChannelEventAction.MOVE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter MOVE request")
					fragment.mChannelListAdapter?.moveChannels(list, collection.query.order)
				}
				ChannelEventAction.REMOVE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter REMOVE request")
					fragment.mChannelListAdapter?.removeChannels(list)
					// The empty state is only shown once both channels and requests are gone from
					// the adapter.
					if (fragment.mChannelListAdapter?.itemCount == 0) {
						PreferenceUtils.setHasMessages(false)
						fragment.showEmptyChat()
					}
				}
				ChannelEventAction.CLEAR -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter CLEAR request")
					PreferenceUtils.setHasMessages(false)
					fragment.showEmptyChat()
					fragment.mChannelListAdapter?.clearChannelList()
				}
			}
		}
	}
}
