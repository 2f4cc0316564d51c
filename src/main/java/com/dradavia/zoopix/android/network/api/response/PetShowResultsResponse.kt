/*
 * Wraps a PetShowResult list and nullable pagination by handing both to DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.PetShowResult

class PetShowResultsResponse(data: List<PetShowResult>, pagination: Pagination?) : DataResponse<List<PetShowResult>>(data, pagination)
