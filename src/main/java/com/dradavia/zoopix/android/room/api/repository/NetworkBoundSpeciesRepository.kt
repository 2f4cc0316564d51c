/*
 * Builds a network-bound resource for the full species list. All stored species are read from the
 * database, and a request through SpeciesService refreshes them. The overrides supply the hooks of
 * NetworkBoundResource, whose asLiveData stream of Resource values is returned.
 */
package com.dradavia.zoopix.android.room.api.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dradavia.zoopix.android.model.Species
import com.dradavia.zoopix.android.network.api.response.SpeciesResponse
import com.dradavia.zoopix.android.room.api.AppExecutors
import com.dradavia.zoopix.android.room.api.NetworkBoundResource
import com.dradavia.zoopix.android.room.api.Resource
import com.dradavia.zoopix.android.room.api.dao.SpeciesDao
import com.dradavia.zoopix.android.room.api.service.SpeciesService

import retrofit2.Response

class NetworkBoundSpeciesRepository(
    internal val speciesService: SpeciesService,
    internal val speciesDao: SpeciesDao,
    private val appExecutors: AppExecutors = AppExecutors()
) {
    fun getSpecies(context: Context): LiveData<Resource<List<Species>>> {
        return object : NetworkBoundResource<List<Species>, SpeciesResponse>(appExecutors) {
            /**
             * Skips saving when the response body is null; otherwise its data list goes to
             * insertAll with replace-on-conflict.
             */
            override fun saveCallResult(item: SpeciesResponse?) {
                item?.run {
                    speciesDao.insertAll(data)
                }
            }

            /**
             * Always true, so even a filled table triggers a fresh request on each getSpecies
             * call.
             */
            override fun shouldFetch(data: List<Species>?): Boolean {
                return true
            }

            override fun loadFromDb(): LiveData<List<Species>> {
                return speciesDao.getAll()
            }

            override fun createCall(): MutableLiveData<Response<SpeciesResponse>> {
                return speciesService.loadSpecies(context)
            }

            override fun alwaysShowDataFromDb(): Boolean {
                return true
            }
        }.asLiveData()
    }
}
