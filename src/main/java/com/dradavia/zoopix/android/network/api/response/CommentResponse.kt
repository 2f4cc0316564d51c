/*
 * Wraps a single Comment in DataResponse, and pagination keeps its null default.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Comment

class CommentResponse(data: Comment) : DataResponse<Comment>(data)
