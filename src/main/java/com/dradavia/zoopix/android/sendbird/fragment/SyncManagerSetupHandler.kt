/*
 * Completion callback for the sync manager setup started by GroupChatFragment. After a success is
 * recorded on the application, it registers a connection handler on the UI thread that refreshes
 * the fragment each time a connection is made.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.handler.CompletionHandler
import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import com.dradavia.zoopix.android.view.ZoopixApplication
import timber.log.Timber

internal class SyncManagerSetupHandler(private val fragment: GroupChatFragment) : CompletionHandler {

    /**
     * The setup flag is set only when e is null, so a failed sync is set up again.
     */
    override fun onCompleted(e: SendBirdException?) {
        // A detached fragment has no activity, so neither the flag nor the handler is set.
        if (fragment.activity == null) {
            return
        }

        if (e == null) (fragment.activity?.application as ZoopixApplication).isSyncManagerSetup = true

        fragment.activity?.runOnUiThread {
            // Registered whether or not e is null, so refreshing on connect also follows a failed
            // setup.
            ConnectionManager.addConnectionManagementHandler(GroupChatFragment.CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                override fun onConnected(reconnect: Boolean) {
                    Timber.d("===>>> refresh on connected")

                    fragment.refresh()
                }
            })
        }
    }
}
