/*
 * Wraps a Post list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.Post

class PostsResponse(data: List<Post>, pagination: Pagination?) :
    DataResponse<List<Post>>(data, pagination)
