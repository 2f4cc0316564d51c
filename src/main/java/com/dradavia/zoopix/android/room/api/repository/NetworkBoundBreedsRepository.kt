/*
 * Builds a network-bound resource for the breeds of one species. Observers see the database query
 * for that species, and a network call through BreedsService fills the table. Each override
 * answers one hook of NetworkBoundResource, and asLiveData returns its combined stream of Resource
 * values.
 */
package com.dradavia.zoopix.android.room.api.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dradavia.zoopix.android.model.Breed
import com.dradavia.zoopix.android.network.api.response.BreedsResponse
import com.dradavia.zoopix.android.room.api.AppExecutors
import com.dradavia.zoopix.android.room.api.NetworkBoundResource
import com.dradavia.zoopix.android.room.api.Resource
import com.dradavia.zoopix.android.room.api.dao.BreedsDao
import com.dradavia.zoopix.android.room.api.service.BreedsService

import retrofit2.Response

class NetworkBoundBreedsRepository(
    internal val breedsService: BreedsService,
    internal val breedsDao: BreedsDao,
    private val appExecutors: AppExecutors = AppExecutors()
) {
    fun getBreeds(context: Context, speciesId: Int): LiveData<Resource<List<Breed>>> {
        return object : NetworkBoundResource<List<Breed>, BreedsResponse>(appExecutors) {
            /**
             * A null response body saves nothing; otherwise its data list is inserted, replacing
             * rows with the same keys.
             */
            override fun saveCallResult(item: BreedsResponse?) {
                item?.run {
                    breedsDao.insertAll(data)
                }
            }

            /**
             * Returns true whatever is cached, so every getBreeds call makes a network request.
             */
            override fun shouldFetch(data: List<Breed>?): Boolean {
                return true
            }

            override fun loadFromDb(): LiveData<List<Breed>> {
                return breedsDao.loadBySpeciesId(speciesId)
            }

            override fun createCall(): MutableLiveData<Response<BreedsResponse>> {
                return breedsService.loadBreeds(context, speciesId)
            }

            override fun alwaysShowDataFromDb(): Boolean {
                return true
            }
        }.asLiveData()
    }
}
