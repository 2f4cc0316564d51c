/*
 * Wraps a list of breeds in DataResponse, and pagination stays null.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Breed

class BreedsResponse(data: List<Breed>) : DataResponse<List<Breed>>(data)
