/*
 * Exposes the synchronous species request as LiveData for NetworkBoundSpeciesRepository.
 */
package com.dradavia.zoopix.android.room.api.service

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dradavia.zoopix.android.network.api.response.SpeciesResponse
import com.dradavia.zoopix.android.repository.SpeciesRepository

import org.jetbrains.anko.doAsync

import retrofit2.Response

class SpeciesService {
    fun loadSpecies(context: Context): MutableLiveData<Response<SpeciesResponse>> {
        val data = MutableLiveData<Response<SpeciesResponse>>()

        // The request runs on a background thread and postValue hands the response over; callers
        // get the empty LiveData at once.
        doAsync {
            data.postValue(SpeciesRepository.getSpecies(context))
        }

        return data
    }
}
