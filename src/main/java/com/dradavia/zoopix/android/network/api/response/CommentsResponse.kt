/*
 * Wraps a list of comments and a nullable pagination in the generic DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Pagination

class CommentsResponse(data: List<Comment>, pagination: Pagination?) : DataResponse<List<Comment>>(data, pagination)
