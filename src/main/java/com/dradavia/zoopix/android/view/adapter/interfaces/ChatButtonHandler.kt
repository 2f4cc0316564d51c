/*
 * Lets an adapter ask its host for a chat button view and three view models, any of which may be
 * null, so callers must handle their absence.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import android.view.View
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

interface ChatButtonHandler {
    fun provideChatButtonView(): View?
    fun provideProfileViewModel(): ProfileViewModel?
    fun provideMainViewModel(): MainViewModel?
    fun provideMyPetsViewModel(): MyPetsViewModel?
}
