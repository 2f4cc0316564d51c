/*
 * Wraps a list of BusinessTypeFlags in DataResponse without any pagination.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.BusinessTypeFlags

class BusinessTypeFlagsResponse(data: List<BusinessTypeFlags>) : DataResponse<List<BusinessTypeFlags>>(data)
