/*
 * Wraps a list of SearchCategory2 in DataResponse, and pagination stays null.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.SearchCategory2

class CategoriesResponse(data: List<SearchCategory2>) : DataResponse<List<SearchCategory2>>(data)
