package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pagination

/**
 * [DataResponse] is the generic wrapper object around the response data.
 */
open class DataResponse<T> (var data: T, var pagination: Pagination? = null) {

    /**
     * Nullable and outside the constructor, so it defaults to null unless set.
     */
    var error: ApiError? = null
}
