/*
 * Holds two notification lists, both lateinit, so reading either before assignment throws.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.ZoopixNotification

class NotificationsData {
    lateinit var notifications: List<ZoopixNotification>
    lateinit var highlighted: List<ZoopixNotification>
}
