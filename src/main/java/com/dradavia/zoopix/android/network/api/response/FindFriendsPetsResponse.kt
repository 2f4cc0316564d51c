/*
 * Extends PetsResponse with an isEngaged flag, and its constructor requires a non-null Pagination.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.Pet

class FindFriendsPetsResponse(data: List<Pet>, var isEngaged: Boolean, pagination: Pagination): PetsResponse(data, pagination)
