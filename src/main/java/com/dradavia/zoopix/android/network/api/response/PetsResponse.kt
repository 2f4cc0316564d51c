/*
 * Wraps a Pet list with nullable pagination; it is open, so other classes may extend it.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.Pet

open class PetsResponse(data: List<Pet>, pagination: Pagination?) :
    DataResponse<List<Pet>>(data, pagination)
