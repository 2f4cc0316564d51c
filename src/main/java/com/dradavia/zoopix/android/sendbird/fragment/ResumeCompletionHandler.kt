package com.dradavia.zoopix.android.sendbird.fragment

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.handler.CompletionHandler
import com.dradavia.zoopix.android.view.ZoopixApplication

/**
 * Handler for the Channel Resume CompletionHandler
 * After a new SendBird User is connected, Channels are synced from Server to Local
 * A CompletionHandler is called to notify when the sync completes
 *
 * @param activity the Context for which the channel list is being displayed
 * @param fragment the Group Channel List Fragment for which this Handler was set
 * @param userId the id for the current SendBird [User]
 */
internal class ResumeCompletionHandler(
        private val activity: FragmentActivity,
        private val fragment: GroupChannelListFragment,
        private val userId: String?
): CompletionHandler {
    /**
     * Set the Setup as completed
     * @param e SendBirdException thrown during the sync process
     */
    override fun onCompleted(e: SendBirdException?) {
        if (e != null) {
            Log.e("ResumeCompletionHandler", "Channel sync failed", e)
        } else {
            (activity.application as ZoopixApplication).isSyncManagerSetup = true
        }

        // The setup flag is set only when the sync succeeds, so a failed sync is set up again.
        // runOnUiThread then runs the UI work at once if already on the main thread, and posts
        // it otherwise.
        activity.runOnUiThread(ConnectionHandlerRegistration(fragment))
    }
}
