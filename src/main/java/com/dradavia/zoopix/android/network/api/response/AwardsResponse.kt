/*
 * Wraps a list of awards and a nullable pagination in the generic DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.Pagination

class AwardsResponse(data: List<Award>, pagination: Pagination?) : DataResponse<List<Award>>(data, pagination)
