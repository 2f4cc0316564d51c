/*
 * Wraps a single PetShowStatus through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.PetShowStatus

class PetshowStatusResponse(data: PetShowStatus) : DataResponse<PetShowStatus>(data)
