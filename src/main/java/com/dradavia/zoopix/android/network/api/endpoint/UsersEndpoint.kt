/*
 * Declares Retrofit requests for account registration, checking whether an email exists, email
 * verification, the list of business types, and the chat status of one pet or of several pets.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.model.EmailValidation
import com.dradavia.zoopix.android.network.api.request.EmailRequest
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.BusinessTypesResponse
import com.dradavia.zoopix.android.network.api.response.ChatStatusResponse
import com.dradavia.zoopix.android.network.api.response.PetChatStatusResponse
import com.dradavia.zoopix.android.network.api.response.RegisterUserResponse
import java.util.ArrayList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersEndpoint {
    @GET("users/business-types")
    fun getBusinessTypes(): Call<BusinessTypesResponse>

    @POST("users")
    fun register(@Body user: UserRequest): Call<RegisterUserResponse>

    /**
     * The email is percent-encoded into a single path segment rather than sent as a query value.
     */
    @GET("email/{email}/exists")
    fun validateEmail(@Path("email") email: String): Call<EmailValidation>

    @GET("users/chat/status/pet/{petId}")
    fun getPetChatStatus(@Path("petId") petId: Int): Call<PetChatStatusResponse>

    /**
     * Retrofit expands the list into one repeated pet_ids[] parameter per element, so [4, 9]
     * produces two pet_ids[] entries with values 4 and 9, and an empty list sends no pet_ids at
     * all.
     */
    @GET("users/chat/status/pets")
    fun getChatStatus(@Query("pet_ids[]") petIds: ArrayList<Int>): Call<ChatStatusResponse>

    @POST("users/verify-email")
    fun verifyEmail(@Body verifyEmailRequest: EmailRequest): Call<Unit>
}
