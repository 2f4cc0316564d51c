/*
 * Wraps a single SearchCategory2 object through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.SearchCategory2

class ZootivityResponse(data: SearchCategory2) : DataResponse<SearchCategory2>(data)
