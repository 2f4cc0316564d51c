/*
 * Wraps a Follower list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.model.Pagination

class FollowersResponse(data: List<Follower>, pagination: Pagination?) : DataResponse<List<Follower>>(data, pagination)
