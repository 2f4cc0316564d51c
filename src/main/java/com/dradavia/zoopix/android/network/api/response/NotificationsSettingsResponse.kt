/*
 * Wraps a String-to-Boolean map through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

class NotificationsSettingsResponse(data: Map<String, Boolean>): DataResponse<Map<String, Boolean>>(data)
