/*
 * Holds three LiveData slots, an EditText, a string and an Int-to-string map, with no logic of its
 * own; whoever shares this view model sets and observes them.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.widget.EditText
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import java.util.HashMap

class EditTextMentionsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var view = MutableLiveData<EditText>()
    var value = MutableLiveData<String>()
    var mapOfValues = MutableLiveData<HashMap<Int, String>>()
}
