/*
 * Fetches the current pet show status on a background thread, saves it through UserUtils and then
 * publishes it through petShowStatusLiveData.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.UserUtils
import org.jetbrains.anko.doAsync

class PetShowStatusViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var petShowStatusLiveData = MutableLiveData<PetShowStatus>()

    fun loadPetShowStatus() {
        doAsync {
            val response = PetShowRepository.getStatus(getApplication())

            if (response != null) {
                if (response.isSuccessful) {
                    // Only a non-null, successful response whose body has data is saved and
                    // posted; otherwise the LiveData keeps its previous value.
                    response.body()?.data?.let {
                        UserUtils.savePetShowStatus(getApplication(), it)
                        petShowStatusLiveData.postValue(it)
                    }
                }
            }
        }
    }

}
