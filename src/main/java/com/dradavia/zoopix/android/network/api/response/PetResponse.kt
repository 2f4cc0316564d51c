/*
 * Wraps a single Pet through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pet

class PetResponse(data: Pet) : DataResponse<Pet>(data) {

}
