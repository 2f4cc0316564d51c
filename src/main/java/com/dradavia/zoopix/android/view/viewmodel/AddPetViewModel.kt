/*
 * Backs an add-pet form with LiveData fields for the pet's details and offers two ways to get
 * species. loadSpecies() calls SpeciesRepository on a background thread and posts the result into
 * species. getSpecies and getBreeds instead wrap the Room DAOs in network-bound repositories and
 * return those repositories' LiveData of Resource. Both return null when the application is not a
 * ZoopixApplication or when the database or DAO is missing.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.Breed
import com.dradavia.zoopix.android.model.Species
import com.dradavia.zoopix.android.repository.SpeciesRepository
import com.dradavia.zoopix.android.room.api.Resource
import com.dradavia.zoopix.android.room.api.repository.NetworkBoundBreedsRepository
import com.dradavia.zoopix.android.room.api.repository.NetworkBoundSpeciesRepository
import com.dradavia.zoopix.android.room.api.service.BreedsService
import com.dradavia.zoopix.android.room.api.service.SpeciesService
import com.dradavia.zoopix.android.view.ZoopixApplication
import org.jetbrains.anko.doAsync

class AddPetViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * Only loadSpecies() fills this field; getSpecies() returns its own LiveData and never writes
     * here.
     */
    var species = MutableLiveData<List<Species>>()
    /**
     * Type of the pet.
     */
    var type = MutableLiveData<String>()
    /**
     * Breed of the pet.
     */
    var breed = MutableLiveData<String>()
    /**
     * Name of the pet.
     */
    var name = MutableLiveData<String>()
    /**
     * Whether or not the pet has been rescued.
     */
    var isRescued = MutableLiveData<Boolean>()
    /**
     * Username for the pet.
     */
    var username = MutableLiveData<String>()
    /**
     * Path for the pet's photo
     */
    var photoPath = MutableLiveData<String>()


    fun clear() {
        // Posts null to each form field, while species keeps its loaded list.
        photoPath.postValue(null)
        username.postValue(null)
        isRescued.postValue(null)
        name.postValue(null)
        breed.postValue(null)
        type.postValue(null)
    }


    fun loadSpecies() {
        doAsync {
            val response = SpeciesRepository.getSpecies(getApplication())
            // A null or failed response leaves species unchanged, so observers get no update
            // rather than an error.
            if (response != null && response.isSuccessful) {
                species.postValue(response.body()?.data)
            }
        }
    }

    fun getSpecies(context: Context): LiveData<Resource<List<Species>>>? {
            if (context.applicationContext is ZoopixApplication) {
                val db = (context.applicationContext as ZoopixApplication).roomDatabase
                // The elvis return exits with null when roomDatabase or its speciesDao() is null.
                val speciesDao = db?.speciesDao() ?: return null

                // A new repository is built on every call, and the view model keeps none between
                // calls.
                val repo = NetworkBoundSpeciesRepository(
                        SpeciesService(),
                        speciesDao
                )

                return repo.getSpecies(context)
            } else {
                return null
            }
    }

    fun getBreeds(context: Context, speciesId: Int): LiveData<Resource<List<Breed>>>? {
        if (context.applicationContext is ZoopixApplication) {
            val db = (context.applicationContext as ZoopixApplication).roomDatabase
            val breedsDao = db?.breedsDao() ?: return null

            val repo = NetworkBoundBreedsRepository(
                    BreedsService(),
                    breedsDao
            )

            // speciesId chooses which species' breeds the repository returns.
            return repo.getBreeds(context = context, speciesId = speciesId)
        } else {
            return null
        }
    }
}
