/*
 * Declares Retrofit checks that send draft business or pet profile fields as query parameters and
 * return the server's validation result. Every field is nullable, and Retrofit leaves a null field
 * out of the URL, so a partly filled form sends only its filled fields.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.response.BusinessValidationResponse
import com.dradavia.zoopix.android.network.api.response.PetValidationResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ValidationsEndpoint {
    @GET("validations/business")
    fun validateBusiness(
        @Query("name") name: String?,
        @Query("username") username: String?,
        @Query("businessURL") businessURL: String?,
        @Query("businessDescription") businessDescription: String?,
        @Query("businessType") businessType: String?
    ): Call<BusinessValidationResponse>

    @GET("validations/pet")
    fun validatePet(
        @Query("name") name: String?,
        @Query("username") username: String?,
        @Query("species") species: String?,
        @Query("breed") breed: String?
    ): Call<PetValidationResponse>
}
