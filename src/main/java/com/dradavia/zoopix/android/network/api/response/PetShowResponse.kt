/*
 * Holds one mutable, non-null PetShow field; it does not extend DataResponse.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.PetShow

class PetShowResponse (
    var petShow: PetShow
) {
}
