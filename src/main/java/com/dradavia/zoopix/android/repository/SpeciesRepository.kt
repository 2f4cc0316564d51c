/*
 * Fetches the species list and the breeds of one species by id, each call blocking on execute().
 * Unlike the search calls, both get their endpoint from ServiceGenerator.createAuthOnlyService and
 * declare non-null Response results.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context

import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.SpeciesEndpoint
import com.dradavia.zoopix.android.network.api.response.BreedsResponse
import com.dradavia.zoopix.android.network.api.response.SpeciesResponse

import retrofit2.Response

@Suppress("unused")
object SpeciesRepository {

    @JvmStatic
    fun getSpecies(context: Context): Response<SpeciesResponse> {
        val speciesEndPoint: SpeciesEndpoint = ServiceGenerator.createAuthOnlyService(context, SpeciesEndpoint::class.java)
        return speciesEndPoint.getSpecies().execute()
    }

    /**
     * speciesId is sent exactly as given; no check is made here.
     */
    @JvmStatic
    fun getBreeds(context: Context, speciesId: Int): Response<BreedsResponse> {
        val speciesEndPoint: SpeciesEndpoint = ServiceGenerator.createAuthOnlyService(context, SpeciesEndpoint::class.java)
        return speciesEndPoint.getBreeds(speciesId).execute()
    }
}
