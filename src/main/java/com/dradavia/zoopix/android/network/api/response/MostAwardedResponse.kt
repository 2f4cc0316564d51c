/*
 * Wraps a MostAwarded list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.MostAwarded
import com.dradavia.zoopix.android.model.Pagination

class MostAwardedResponse(data: List<MostAwarded>, pagination: Pagination?) : DataResponse<List<MostAwarded>>(data, pagination) {

}
