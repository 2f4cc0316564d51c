/*
 * Runnable that registers a connection handler under the fragment's fixed CONNECTION_HANDLER_ID.
 * The handler calls refresh on the fragment whenever ConnectionManager reports a connection.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import timber.log.Timber

internal class ConnectionHandlerRegistration(private val fragment: GroupChannelListFragment) :
    Runnable {
    /**
     * Registers a connection handler that refreshes the channel list once connected.
     */
    override fun run() {
        ConnectionManager.addConnectionManagementHandler(
            GroupChannelListFragment.CONNECTION_HANDLER_ID,
            object : ConnectionManager.ConnectionManagementHandler {
                // The reconnect flag is ignored, so a first connect and a reconnect both refresh
                // the list.
                override fun onConnected(reconnect: Boolean) {
                    if (Timber.treeCount() > 0) Timber.d("===>>> refresh on connected")
                    fragment.refresh()
                }
            })
    }
}
