/*
 * Loads the user's own pets into petsLiveData with one unpaged request. loadMyPets calls
 * MyPetsRepository.getMyPets on a background thread. It posts the body's data only for a
 * successful response, so a null or failed response leaves the previous list in place.
 * invalidateDataSource logs and reloads.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.repository.MyPetsRepository
import org.jetbrains.anko.doAsync
import timber.log.Timber

class MyPetsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var petsLiveData: MutableLiveData<List<Pet>> = MutableLiveData<List<Pet>>()

    fun loadMyPets() {
        doAsync {
            val response = MyPetsRepository.getMyPets(getApplication<Application>())

            if (response?.isSuccessful == true) {
                petsLiveData.postValue(
                    response.body()?.data
                )
            }
        }
    }

    fun invalidateDataSource() {
        // The debug call is skipped when no Timber tree is planted.
        if (Timber.treeCount() > 0) {
            Timber.d(null as Throwable?, "---- Load my pets from invalidate datasource in mypets viewmodel")
        }
        loadMyPets()
    }
}
