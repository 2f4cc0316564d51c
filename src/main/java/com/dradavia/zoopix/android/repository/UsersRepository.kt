/*
 * Static helpers for user calls on the users endpoint. Registration runs asynchronously and passes
 * its outcome to the caller's two callbacks. Every other call runs synchronously with execute and
 * returns the raw Retrofit Response, so callers run it off the main thread and check the status
 * themselves. Registration, business types and email verification build the endpoint through
 * createRegisterService, which takes no Context; the chat-status and email-validation calls pass a
 * Context to createService.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.EmailValidation
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.UsersEndpoint
import com.dradavia.zoopix.android.network.api.request.EmailRequest
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.BusinessTypesResponse
import com.dradavia.zoopix.android.network.api.response.ChatStatusResponse
import com.dradavia.zoopix.android.network.api.response.PetChatStatusResponse
import com.dradavia.zoopix.android.network.api.response.RegisterUserResponse
import java.io.IOException
import kotlin.jvm.JvmStatic
import retrofit2.Response

object UsersRepository {

    @JvmStatic
    fun registerUser(
        name: String,
        email: String,
        password: String,
        type: UserRequest.Companion.UserType,
        deviceId: String,
        onSuccess: (Response<RegisterUserResponse>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Each call builds a new endpoint proxy. The enum is sent as its value field, not its
        // name. enqueue sends the request without blocking and passes its two outcomes straight to
        // onSuccess and onFailure.
        ServiceGenerator.createRegisterService(UsersEndpoint::class.java)
            .register(UserRequest(name, email, password, type.value, deviceId))
            .enqueue(
                onResponse = { response ->
                    onSuccess(response)
                },
                onFailure = { t ->
                    onFailure(t)
                }
            )
    }

    /**
     * execute blocks the calling thread until the server answers, and it throws on a network
     * failure rather than returning null.
     */
    @JvmStatic
    fun getBusinessTypes(): Response<BusinessTypesResponse>? = ServiceGenerator.createRegisterService(UsersEndpoint::class.java).getBusinessTypes().execute()



    /**
     * The body type is Unit, so only the response status carries the result. The email is wrapped
     * in an EmailRequest object.
     */
    @JvmStatic
    fun verifyEmail(email: String): Response<Unit>? = ServiceGenerator.createRegisterService(UsersEndpoint::class.java)
        .verifyEmail(EmailRequest(email)).execute()

    /**
     * All pet ids are sent in one request, and the endpoint is built with the Context-taking
     * createService.
     */
    @JvmStatic
    fun getChatStatus(context: Context, petIds: ArrayList<Int>): Response<ChatStatusResponse>? =
        ServiceGenerator.createService(
            context,
            UsersEndpoint::class.java
        )
            .getChatStatus(petIds).execute()

    @JvmStatic
    fun getPetChatStatus(context: Context, petId: Int): Response<PetChatStatusResponse>? =
        ServiceGenerator.createService(
            context,
            UsersEndpoint::class.java
        )
            .getPetChatStatus(petId).execute()

    @JvmStatic
    @Throws(IOException::class)
    fun validateEmail(context: Context, email: String): Response<EmailValidation>? =
        ServiceGenerator.createService(
            context,
            UsersEndpoint::class.java
        )
            .validateEmail(email).execute()

}
