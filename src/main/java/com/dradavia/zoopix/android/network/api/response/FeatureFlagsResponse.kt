package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.FeatureFlag

/**
 * We get a list of feature flag values.
 */
class FeatureFlagsResponse(data: Array<FeatureFlag>) : DataResponse<Array<FeatureFlag>>(data)
