/*
 * Fetches the chat status for a set of pet ids on a background thread and publishes the response
 * data to isChatEnabled.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.PetsStatus
import com.dradavia.zoopix.android.repository.UsersRepository
import org.jetbrains.anko.doAsync

class ChatViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var isChatEnabled: MutableLiveData<PetsStatus> = MutableLiveData()

    fun loadIsChatEnabled(petIds: ArrayList<Int>) {
        doAsync {
            val apiChatStatus = UsersRepository.getChatStatus(getApplication<Application>(), petIds)
            // Only successful responses are posted. A null or failed response leaves the previous
            // value unchanged.
            if (apiChatStatus?.isSuccessful == true) {
                isChatEnabled.postValue(apiChatStatus.body()?.data)
            }
        }
    }
}
