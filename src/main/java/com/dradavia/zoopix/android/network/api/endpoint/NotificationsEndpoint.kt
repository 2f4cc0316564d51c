/*
 * Declares the Retrofit calls for the user's notifications: the unread count, a paged list,
 * registering and removing a push device, and reading and saving settings.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.DeviceRequest
import com.dradavia.zoopix.android.network.api.response.NotificationsResponse
import com.dradavia.zoopix.android.network.api.response.NotificationsSettingsResponse
import com.dradavia.zoopix.android.network.api.response.UnreadNotificationsResponse

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface NotificationsEndpoint {

    @GET("users/me/notifications/unread-count")
    fun getUnreadNotificationsCount(): Call<UnreadNotificationsResponse>

    @GET("users/me/notifications")
    fun getNotifications(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<NotificationsResponse>

    @POST("users/me/notifications/devices")
    fun postDevice(@Body device: DeviceRequest): Call<Unit>

    /**
     * Removal is a POST to a delete path, not an HTTP DELETE, and takes the same DeviceRequest
     * body as postDevice.
     */
    @POST("users/me/notifications/devices/delete")
    fun deleteDevice(@Body device: DeviceRequest): Call<Unit>

    @GET("users/me/notifications/settings")
    fun getNotificationsSettings(): Call<NotificationsSettingsResponse>

    /**
     * The map is handed to the converter as the whole request body. The reply uses the same type
     * as getNotificationsSettings.
     */
    @PUT("users/me/notifications/settings")
    fun saveNotificationsSettings(@Body notificationSettings: Map<String, Boolean>): Call<NotificationsSettingsResponse>
}
