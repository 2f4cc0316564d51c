/*
 * Holds the additional-information URL as LiveData, so any screen sharing this ViewModel can read
 * or update it.
 */
package com.dradavia.zoopix.android.view.viewmodel

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PublishAdditionalInfoViewModel : ViewModel(), LifecycleObserver {

    var additionalInfoUrl: MutableLiveData<String> = MutableLiveData()

}
