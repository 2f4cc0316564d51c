/*
 * Wraps a single PetStatus object through DataResponse, with no pagination argument.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.PetStatus

class PetChatStatusResponse(data: PetStatus) : DataResponse<PetStatus>(data)
