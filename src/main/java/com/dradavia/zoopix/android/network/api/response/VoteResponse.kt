/*
 * Wraps a single Vote through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Vote

class VoteResponse(data: Vote) : DataResponse<Vote>(data)
