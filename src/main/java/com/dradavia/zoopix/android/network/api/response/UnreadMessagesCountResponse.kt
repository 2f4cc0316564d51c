/*
 * Wraps an UnreadMessagesCount object through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

class UnreadMessagesCountResponse(data:UnreadMessagesCount) : DataResponse<UnreadMessagesCount>(data)
