/*
 * Wraps a Hashtag list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Hashtag
import com.dradavia.zoopix.android.model.Pagination

class HashtagsResponse(data: List<Hashtag>, pagination: Pagination?) : DataResponse<List<Hashtag>>(data, pagination)
