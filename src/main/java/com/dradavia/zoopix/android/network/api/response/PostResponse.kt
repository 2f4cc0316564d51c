/*
 * Wraps a single Post through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Post

class PostResponse(data: Post) : DataResponse<Post>(data) {

}
