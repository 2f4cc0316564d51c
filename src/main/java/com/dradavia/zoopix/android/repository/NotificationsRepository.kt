/*
 * Wraps the notification endpoints in blocking calls. Each method builds a NotificationsEndpoint
 * service through ServiceGenerator, runs one request with execute() on the caller's thread and
 * returns the raw Response without checking its status.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.NotificationsEndpoint
import com.dradavia.zoopix.android.network.api.response.NotificationsResponse
import com.dradavia.zoopix.android.network.api.response.NotificationsSettingsResponse
import com.dradavia.zoopix.android.network.api.response.UnreadNotificationsResponse
import kotlin.jvm.JvmStatic
import retrofit2.Response

object NotificationsRepository {

    /**
     * As in MyUserRepository.getUnregisteredContacts, limit must be passed by name when offset is
     * left at 0; a null pagination sends a null timeline.
     */
    @JvmStatic
    fun getNotifications(context: Context,
                         offset: Int = 0,
                         limit: Int,
                         pagination: Pagination?
    ): Response<NotificationsResponse>? = ServiceGenerator.createService(
        context,
        NotificationsEndpoint::class.java
    ).getNotifications(
            offset,
            limit,
            pagination?.timeline
    ).execute()

    @JvmStatic
    fun getNotificationsSettings(context: Context
    ): Response<NotificationsSettingsResponse>? = ServiceGenerator.createService(
        context,
        NotificationsEndpoint::class.java
    ).getNotificationsSettings().execute()

    /**
     * Sends the map as given; no keys are checked or filtered here.
     */
    @JvmStatic
    fun saveNotificationsSettings(context: Context, notificationSettings: Map<String, Boolean>
    ): Response<NotificationsSettingsResponse>? = ServiceGenerator.createService(
        context,
        NotificationsEndpoint::class.java
    ).saveNotificationsSettings(notificationSettings).execute()


    fun getUnreadNotificationsCount(context: Context): Response<UnreadNotificationsResponse> = ServiceGenerator.createService(
        context, NotificationsEndpoint::class.java
    ).getUnreadNotificationsCount().execute()
}
