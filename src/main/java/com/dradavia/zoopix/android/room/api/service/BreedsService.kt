/*
 * Wraps the synchronous breeds request for one species in LiveData so the repository can observe
 * it.
 */
package com.dradavia.zoopix.android.room.api.service

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dradavia.zoopix.android.network.api.response.BreedsResponse
import com.dradavia.zoopix.android.repository.SpeciesRepository

import org.jetbrains.anko.doAsync

import retrofit2.Response

class BreedsService {
    fun loadBreeds(context: Context, speciesId: Int): MutableLiveData<Response<BreedsResponse>> {
        val data = MutableLiveData<Response<BreedsResponse>>()

        // Runs off the main thread, hence postValue; the returned LiveData holds nothing until the
        // response arrives.
        doAsync {
            data.postValue(SpeciesRepository.getBreeds(context, speciesId))
        }

        return data
    }
}
