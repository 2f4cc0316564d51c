/*
 * Callback for dismissing the delete-message prompt; it records the same analytics event as an
 * explicit cancel.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.dradavia.zoopix.android.util.AnalyticsUtils

object DeleteMessageDismissAction: () -> Unit {
    override fun invoke() {
        AnalyticsUtils.trackCustomChatMessageEvent("cancel delete")
    }
}
