/*
 * Lets an adapter ask its host for the notifications bubble view, the button view and the main
 * view model, any of which may be null.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import android.view.View
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel

interface NotificationsHandler {
    fun provideNotificationsBubbleView(): View?
    fun provideNotificationsButtonView(): View?
    fun provideMainViewModel(): MainViewModel?
}
