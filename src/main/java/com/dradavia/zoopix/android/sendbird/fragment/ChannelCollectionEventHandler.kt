/*
 * Applies channel-list sync events from a ChannelCollection to the fragment's adapter and keeps
 * the list, search and empty-state views in step with it. Each event is handed to the activity's
 * UI thread. INSERT and CLEAR also record in PreferenceUtils whether any messages exist. REMOVE
 * falls back to the empty state only once the adapter holds no items. Every event also ends any
 * running pull-to-refresh.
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
import timber.log.Timber

/**
 * A event handler for [ChannelCollection].
 * OnEventAction is called where the channel list is changed.
 *
 * For result of the onEvent, the events are handled in [GroupChannelListAdapter].
 *
 */
internal class ChannelCollectionEventHandler(private val fragment: GroupChannelListFragment) : ChannelCollectionHandler {
	override fun onChannelEvent(collection: ChannelCollection, list: List<GroupChannel>, action: ChannelEventAction) {
		// The treeCount guard skips building the log string when no Timber tree is planted.
		if (Timber.treeCount() > 0) Timber.d(">>> SyncManager - onChannelEvent: size = ${list.size}  action = $action");
		// A detached fragment has no activity to post to, so the event is dropped.
		if (fragment.activity == null) return
		fragment.activity?.runOnUiThread {
			// Any sync event counts as the end of a pull-to-refresh, so the spinner is stopped
			// whatever the action.
			fragment.mSwipeRefresh?.apply { if (isRefreshing) isRefreshing = false }
			when(action) {
				ChannelEventAction.INSERT -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter INSERT");
					PreferenceUtils.setHasMessages(true)
					fragment.requireView().findViewById<ConstraintLayout>(R.id.empty_search_container)?.gone()
					fragment.requireView().findViewById<LinearLayout>(R.id.linear_empty_chat_list)?.gone()
					fragment.requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.visible()
					fragment.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.search_text_view)?.visible()
					// The query's order is passed so the adapter places new channels in the same
					// sort order as the collection.
					fragment.mChannelListAdapter?.insertChannels(list, collection.query.order)
				}
				ChannelEventAction.UPDATE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter UPDATE");
					fragment.mChannelListAdapter?.updateChannels(list)
				}
				ChannelEventAction.MOVE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter MOVE");
					fragment.mChannelListAdapter?.moveChannels(list, collection.query.order)
				}
				ChannelEventAction.REMOVE -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter REMOVE");
					fragment.mChannelListAdapter?.removeChannels(list)
					// A null adapter gives null here, which is not 0, so the empty state is
					// skipped.
					if (fragment.mChannelListAdapter?.itemCount == 0) {
						// The search view stays visible while the adapter still holds pending
						// requests; a null adapter also keeps it, since null is not false.
						if (fragment.mChannelListAdapter?.hasRequest() == false) {
							fragment.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.search_text_view)?.gone()
						}
						PreferenceUtils.setHasMessages(false)
						fragment.showEmptyChat()
					}
				}
				ChannelEventAction.CLEAR -> {
					if (Timber.treeCount() > 0) Timber.d(">>> mChannelListAdapter CLEAR");
					PreferenceUtils.setHasMessages(false)
					// The empty state is shown before the adapter is cleared.
					fragment.showEmptyChat()
					fragment.mChannelListAdapter?.clearChannelList()
				}
			}
		}
	}
}
