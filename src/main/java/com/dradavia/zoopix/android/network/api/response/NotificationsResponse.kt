/*
 * Wraps a NotificationsData payload through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

class NotificationsResponse(data: NotificationsData): DataResponse<NotificationsData>(data)
