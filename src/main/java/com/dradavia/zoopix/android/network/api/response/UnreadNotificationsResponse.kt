/*
 * Wraps an Array of UnreadNotification through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.UnreadNotification

class UnreadNotificationsResponse(data: Array<UnreadNotification>): DataResponse<Array<UnreadNotification>>(data)
