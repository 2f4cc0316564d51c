/*
 * Wraps one PetsStatus in DataResponse, and pagination keeps its null default.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.PetsStatus

class ChatStatusResponse(data: PetsStatus) : DataResponse<PetsStatus>(data)
