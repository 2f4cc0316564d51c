/*
 * Declares the Retrofit calls for the signed-in account rather than a single pet. They cover
 * deleting it, the guardian profile, password and email, contact upload, the promise agreement,
 * feature flags and chat settings. Every path sits under users/me, so no id parameters are needed,
 * and each call stays idle until the caller executes or enqueues it.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.AgreePromiseRequest
import com.dradavia.zoopix.android.network.api.request.ContactRequest
import com.dradavia.zoopix.android.network.api.request.EmailRequest
import com.dradavia.zoopix.android.network.api.request.IsChatEnabledRequest
import com.dradavia.zoopix.android.network.api.request.PasswordRequest
import com.dradavia.zoopix.android.network.api.request.UpdatePetGuardianRequest
import com.dradavia.zoopix.android.network.api.response.ContactResponse
import com.dradavia.zoopix.android.network.api.response.EmailConfirmationResponse
import com.dradavia.zoopix.android.network.api.response.FeatureFlagsResponse
import com.dradavia.zoopix.android.network.api.response.IsChatEnabledResponse
import com.dradavia.zoopix.android.network.api.response.UnreadMessagesCountResponse
import com.dradavia.zoopix.android.network.api.response.UserResponse

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface MyUserEndpoint {

    @DELETE("users/me")
    fun deleteUser(): Call<EmailConfirmationResponse>

    @PUT("users/me")
    fun updatePetGuardian(@Body profile: UpdatePetGuardianRequest?): Call<UserResponse>

    /**
     * changeUserPassword, saveUserContacts and updateAgreePromise are typed Unit, so only the HTTP
     * outcome reaches the caller.
     */
    @PUT("users/me/password")
    fun changeUserPassword(@Body password: PasswordRequest): Call<Unit>

    @PUT("users/me/email")
    fun updatePetGuardianEmail(@Body email: EmailRequest?): Call<UserResponse>

    @POST("users/me/contacts")
    fun saveUserContacts(@Body contacts: ContactRequest): Call<Unit>

    @PUT("users/me/promise")
    fun updateAgreePromise(@Body agreeRequest: AgreePromiseRequest): Call<Unit>

    /**
     * The only paged call here: offset and limit are always sent, while a null timeline is dropped
     * from the query.
     */
    @GET("users/me/contacts/unregistered")
    fun getUnregisteredContacts(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<ContactResponse>

    @GET("users/me/features")
    fun getFeatureFlags(): Call<FeatureFlagsResponse>

    @GET("users/me/chat/unread-count")
    fun getUnreadMessagesCount(): Call<UnreadMessagesCountResponse>

    /**
     * Sends the flag wrapped in IsChatEnabledRequest and reads back an IsChatEnabledResponse,
     * unlike the Unit-typed updates above.
     */
    @PUT("users/me/chat/status")
    fun updateIsChatEnabled(@Body isChatEnabled: IsChatEnabledRequest?): Call<IsChatEnabledResponse>
}
