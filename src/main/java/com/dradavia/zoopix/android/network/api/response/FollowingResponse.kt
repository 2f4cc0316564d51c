/*
 * Wraps a single Following object through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Following

class FollowingResponse(data: Following) : DataResponse<Following>(data)
