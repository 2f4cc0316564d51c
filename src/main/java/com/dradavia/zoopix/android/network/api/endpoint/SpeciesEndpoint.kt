/*
 * Declares two Retrofit reads: the list of species, and the breeds of one species chosen by a
 * species id in the path.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.response.BreedsResponse
import com.dradavia.zoopix.android.network.api.response.SpeciesResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface SpeciesEndpoint {

    @GET("species")
    fun getSpecies(): Call<SpeciesResponse>

    @GET("species/{speciesId}/breeds")
    fun getBreeds(
        @Path("speciesId") speciesId: Int
    ): Call<BreedsResponse>

}
