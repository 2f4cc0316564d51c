/*
 * Holds a link to share and a flag for whether it was handled. Both start as handled with no link,
 * set through postValue, which applies them later on the main thread.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ZooChatViewModel(application: Application) : AndroidViewModel(application) {
    var linkToShare: MutableLiveData<String?> = MutableLiveData()
    var shareLinkHandled: MutableLiveData<Boolean> = MutableLiveData()

    init {
        shareLinkHandled.postValue(true)
        linkToShare.postValue(null)
    }
}
