/*
 * Stateless completion handler for fetching the next request; it only logs, and ignores any
 * SendBirdException it receives.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.handler.CompletionHandler
import timber.log.Timber

internal object FetchNextRequestCompletionHandler: CompletionHandler {
	override fun onCompleted(e: SendBirdException?) {
		if (Timber.treeCount() > 0) Timber.d(">>> --- FETCH REQUESTS ---");
	}
}
