/*
 * Wraps a Species list through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Species

class SpeciesResponse(data: List<Species>) : DataResponse<List<Species>>(data)
