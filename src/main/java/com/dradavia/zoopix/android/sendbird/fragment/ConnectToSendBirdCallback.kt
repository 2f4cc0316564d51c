/*
 * Handles the result of connecting to SendBird. A failed connection shows a toast and finishes the
 * activity. In both cases it then hides the activity's progress indicator and refreshes the
 * fragment.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import timber.log.Timber

internal class ConnectToSendBirdCallback(private val activity: FragmentActivity, private val fragment: GroupChannelListFragment) : (Boolean) -> Unit {
	override fun invoke(isConnected: Boolean) {
		if (Timber.treeCount() > 0) Timber.d(">>> GroupChannelActivity connectToSendBird response: isConnected: $isConnected");
		if (!isConnected) {
			Toast.makeText(activity, "Failed to connect to ZooChat", Toast.LENGTH_LONG).show()
			// finish() does not return from this method, so progress is still hidden and refresh
			// still runs after a failure.
			activity.finish()
		}
		(fragment.activity as? GroupChannelActivity)?.showProgress(false)
		fragment.refresh()
	}
}
