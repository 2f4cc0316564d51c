/*
 * Wraps one BlockStatus in DataResponse, and pagination keeps its null default.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.BlockStatus

class BlockStatusResponse(data: BlockStatus) : DataResponse<BlockStatus>(data)
