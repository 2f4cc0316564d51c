/*
 * Receives the broadcast sent after the user picks a target in a share chooser. It reads which
 * component was chosen, plus the share type, source and resource id the sender put on the intent.
 * It logs each value through Timber and hands them to the matching AnalyticsUtils tracking call.
 */
package com.dradavia.zoopix.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dradavia.zoopix.android.util.AnalyticsUtils

import timber.log.Timber

class ShareReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Extra keys the sender must set on the intent. The type and source values must hold the
         * exact name of a ShareType and a ShareSource constant.
         */
        const val EXTRA_SOURCE: String = "source"
        const val EXTRA_SHARE_TYPE: String = "type"
        const val EXTRA_RESOURCE_ID: String = "res_id"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The chosen component is present only when the system reports a picked share target.
        // Without it the receiver neither logs nor tracks anything.
        val method: String? = intent?.extras?.get(Intent.EXTRA_CHOSEN_COMPONENT)?.toString()
        if (method != null) {
            val text = intent?.extras?.get(Intent.EXTRA_TEXT)
            // Logging is skipped when no Timber tree is planted, so the message string is not
            // built for nothing.
            if (Timber.treeCount() > 0) {
                Timber.d("Text shared: $text")
            }

            // Enum valueOf throws IllegalArgumentException for any name that matches no constant.
            // A missing extra is read as the text "null", which also reaches valueOf.
            val type = AnalyticsUtils.ShareType.valueOf(intent?.extras?.get(EXTRA_SHARE_TYPE).toString())
            if (Timber.treeCount() > 0) {
                Timber.d("Shared type: $type")
            }

            val source = AnalyticsUtils.ShareSource.valueOf(intent?.extras?.get(EXTRA_SOURCE).toString())
            if (Timber.treeCount() > 0) {
                Timber.d("Shared from: $source")
            }

            // getInt yields 0 when the key is absent, and the elvis yields 0 when the intent or
            // its extras are null. Either way, a share without a resource id is tracked with 0.
            val resId = intent?.extras?.getInt(EXTRA_RESOURCE_ID) ?: 0
            if (Timber.treeCount() > 0) {
                Timber.d("Shared res id: $resId")
            }

            if (Timber.treeCount() > 0) {
                Timber.d("Shared method: $method")
            }

            // ShareApp is tracked without a resource id, while the other three listed types pass
            // resId. Any other ShareType is ignored.
            when (type) {
                AnalyticsUtils.ShareType.ShareApp -> {
                    AnalyticsUtils.trackShareApp(method, source)
                }
                AnalyticsUtils.ShareType.SharePost -> {
                    AnalyticsUtils.trackSharePost(method, source, resId)
                }
                AnalyticsUtils.ShareType.SharePetShowPost -> {
                    AnalyticsUtils.trackSharePetshowPost(method, source, resId)
                }
                AnalyticsUtils.ShareType.ShareProfile -> {
                    AnalyticsUtils.trackShareProfile(method, source, resId)
                }
                else -> {
                }
            }
        }
    }
}
