package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.PetShowWinner

/**
 * We get the winners of the ongoing pet show.
 */
class CurrentStandingsResponse(data: List<PetShowWinner>) : DataResponse<List<PetShowWinner>>(data)
