/*
 * Wraps the current user's account endpoints. Each method builds a fresh MyUserEndpoint service
 * through ServiceGenerator and sends one request, so no state is kept between calls. Most methods
 * call execute(), which blocks the calling thread and hands back the raw Retrofit Response,
 * leaving status checks to the caller. The three profile updates instead enqueue the call and
 * route the result into success and failure callbacks. For a non-2xx reply they build an Exception
 * whose message comes from the server's error body, or from the error_unexpected string if that
 * body cannot be read.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.MyUserEndpoint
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
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import retrofit2.Response

object MyUserRepository {

    /**
     * This is the only method here that builds its service with createAuthOnlyService instead of
     * createService; like the other execute() calls it blocks until the reply arrives.
     */
    @JvmStatic
    fun deleteUser(context: Context): Response<EmailConfirmationResponse>? = ServiceGenerator.createAuthOnlyService(
        context, MyUserEndpoint::class.java
    ).deleteUser().execute()

    @JvmStatic
    @Throws(IOException::class)
    fun saveUserContacts(
        context: Context,
        contacts: List<Contact>
    ): Response<Unit>? = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).saveUserContacts(ContactRequest(contacts)).execute()

    @JvmStatic
    fun getUnregisteredContacts(
        context: Context,
        offset: Int = 0,
        limit: Int,
        pagination: Pagination?
    ): Response<ContactResponse>? = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).getUnregisteredContacts(offset, limit, pagination?.timeline).execute()

    /**
     * All three password strings go to the server in one PasswordRequest; no comparison of new and
     * confirm is made here.
     */
    @JvmStatic
    fun changeUserPassword(
        context: Context,
        oldPassword: String,
        newPassword: String,
        confirmPassword: String
    ): Response<Unit>? = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).changeUserPassword(
        PasswordRequest(oldPassword, newPassword, confirmPassword)
    ).execute()

    /**
     * Returns at once; success gets the whole Response only for a 2xx status, while non-2xx
     * replies are decoded from the error body before reaching failure.
     */
    @JvmStatic
    fun updatePetGuardianName(
        context: Context,
        name: String?,
        success: (response: Response<UserResponse>) -> Unit,
        failure: (t: Throwable) -> Unit
    ) {
        val call = ServiceGenerator.createService(
            context, MyUserEndpoint::class.java
        ).updatePetGuardian(UpdatePetGuardianRequest(name))
        call.enqueue(
            { response ->
                if (response.isSuccessful) {
                    success(response)
                } else {
                    response.errorBody()?.let {
                        try {
                            // Trace: body {"error":"{\"message\":\"Name taken\"}"} yields
                            // errorObject {"message":"Name taken"}, which the next line parses
                            // again, so failure receives Exception("Name taken").
                            val errorObject = JSONObject(it.string()).getString("error")
                            val errorMessage = JSONObject(errorObject).getString("message")
                            failure(Exception(errorMessage))
                        } catch (e: Exception) {
                            // Malformed JSON or a missing "error" or "message" key lands here and
                            // replaces the server text with the localized error_unexpected string.
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            // Runs on every branch so the body stream is released after string()
                            // has consumed it.
                            it.close()
                        }
                    }
                }
            },
            {
                // Network or conversion errors from the call itself are passed on unchanged.
                failure(it)
            }
        )
    }

    /**
     * Same flow as updatePetGuardianName; only the endpoint and the EmailRequest body differ.
     */
    @JvmStatic
    fun updatePetGuardianEmail(
        context: Context,
        email: String?,
        success: (response: Response<UserResponse>) -> Unit,
        failure: (t: Throwable) -> Unit
    ) {
        val call = ServiceGenerator.createService(
            context, MyUserEndpoint::class.java
        ).updatePetGuardianEmail(EmailRequest(email))
        call.enqueue(
            { response ->
                if (response.isSuccessful) {
                    success(response)
                } else {
                    // Same two-step parse, first "error" and then "message", as in
                    // updatePetGuardianName.
                    response.errorBody()?.let {
                        try {
                            val errorObject = JSONObject(it.string()).getString("error")
                            val errorMessage = JSONObject(errorObject).getString("message")
                            failure(Exception(errorMessage))
                        } catch (e: Exception) {
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            it.close()
                        }
                    }
                }
            },
            {
                failure(it)
            }
        )
    }

    /**
     * Same callback flow as the two methods above; success receives the IsChatEnabledResponse
     * reply.
     */
    @JvmStatic
    fun updateIsChatEnabled(
        context: Context,
        isChatEnabled: Boolean,
        success: (response: Response<IsChatEnabledResponse>) -> Unit,
        failure: (t: Throwable) -> Unit
    ) {
        val call = ServiceGenerator.createService(
            context, MyUserEndpoint::class.java
        ).updateIsChatEnabled(IsChatEnabledRequest(isChatEnabled))
        call.enqueue(
            { response ->
                if (response.isSuccessful) {
                    success(response)
                } else {
                    response.errorBody()?.let {
                        try {
                            val errorObject = JSONObject(it.string()).getString("error")
                            val errorMessage = JSONObject(errorObject).getString("message")
                            failure(Exception(errorMessage))
                        } catch (e: Exception) {
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            it.close()
                        }
                    }
                }
            },
            {
                failure(it)
            }
        )
    }

    /**
     * Blocking call; the caller reads the count from the Response body after checking its status.
     */
    @JvmStatic
    fun getUnreadMessagesCount(context: Context): Response<UnreadMessagesCountResponse>? = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).getUnreadMessagesCount().execute()

    @JvmStatic
    fun getFeatureFlags(context: Context): Response<FeatureFlagsResponse>? = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).getFeatureFlags().execute()

    /**
     * Unlike the other blocking methods, this one declares a non-null Response return type.
     */
    @JvmStatic
    fun updateAgreePromise(
        context: Context,
        isAgreed: Boolean
    ): Response<Unit> = ServiceGenerator.createService(
        context, MyUserEndpoint::class.java
    ).updateAgreePromise(AgreePromiseRequest(isAgreed)).execute()
}
