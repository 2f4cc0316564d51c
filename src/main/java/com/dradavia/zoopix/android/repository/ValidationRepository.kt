/*
 * Sends pet and business profile fields to the validations endpoint asynchronously. Each call
 * builds its endpoint through the Context-taking createService and hands the result to the
 * caller's onSuccess or onFailure. Any field left out defaults to null, so a caller can pass only
 * the fields it has.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.ValidationsEndpoint
import com.dradavia.zoopix.android.network.api.response.BusinessValidationResponse
import com.dradavia.zoopix.android.network.api.response.PetValidationResponse
import kotlin.jvm.JvmStatic
import retrofit2.Response

object ValidationRepository {
    @JvmStatic
    fun validatePet(
        context: Context,
        name: String? = null,
        username: String? = null,
        species: String? = null,
        breed: String? = null,
        onSuccess: (Response<PetValidationResponse>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // The four fields go through in order, nulls included; how nulls appear in the request
        // depends on ValidationsEndpoint.
        ServiceGenerator.createService(context, ValidationsEndpoint::class.java)
            .validatePet(name, username, species, breed)
            .enqueue(
                onResponse = { response ->
                    onSuccess(response)
                },
                onFailure = { t ->
                    onFailure(t)
                }
            )
    }

    @JvmStatic
    fun validateBusiness(
        context: Context,
        name: String? = null,
        username: String? = null,
        businessURL: String? = null,
        businessDescription: String? = null,
        businessType: String? = null,
        onSuccess: (Response<BusinessValidationResponse>) -> Unit,
        onFailure: (Throwable) -> Unit

    ) {
        // businessURL, businessDescription and businessType follow name and username in exactly
        // this order.
        ServiceGenerator.createService(context, ValidationsEndpoint::class.java)
            .validateBusiness(name, username, businessURL, businessDescription, businessType)
            .enqueue(
                onResponse = { response ->
                    onSuccess(response)
                },
                onFailure = { t ->
                    onFailure(t)
                }
            )
    }
}
