/*
 * Holds an add-business form's values as LiveData and fetches the list of business types on a
 * background thread. clear() resets the form fields, and loadBusinessTypes() fills bTypes only
 * when the response is successful.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.repository.UsersRepository
import org.jetbrains.anko.doAsync

class AddBusinessViewModel(application: Application)
    : AndroidViewModel(application), LifecycleObserver {

    var bTypes = MutableLiveData<List<String>>()

    var name = MutableLiveData<String>()
    var type = MutableLiveData<String>()
    var description = MutableLiveData<String>()
    var url = MutableLiveData<String>()

    var username = MutableLiveData<String>()
    var photoPath = MutableLiveData<String>()

    fun clear() {
        // postValue lets this run from any thread, but observers see the nulls later, on the main
        // thread. bTypes is not cleared.
        photoPath.postValue(null)
        username.postValue(null)
        url.postValue(null)
        description.postValue(null)
        type.postValue(null)
        name.postValue(null)
    }


    fun loadBusinessTypes() {
        doAsync {
            val response = UsersRepository.getBusinessTypes()
            // The !! throws inside the background block if the repository returns null.
            if (response!!.isSuccessful) {
                bTypes.postValue(response?.body()?.businessTypes)
            }
        }
    }
}
