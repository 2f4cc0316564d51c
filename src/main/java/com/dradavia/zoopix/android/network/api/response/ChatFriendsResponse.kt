/*
 * Wraps a list of chat friends and a nullable pagination in the generic DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.model.Pagination

class ChatFriendsResponse(data: List<ChatFriend>, pagination: Pagination?) : DataResponse<List<ChatFriend>>(data, pagination)
