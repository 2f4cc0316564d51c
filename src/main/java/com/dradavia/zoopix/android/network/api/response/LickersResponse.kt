/*
 * Wraps a Licker list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.model.Pagination

class LickersResponse(
    data: List<Licker>,
    pagination: Pagination?
) : DataResponse<List<Licker>>(data, pagination)
