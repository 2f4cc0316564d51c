/*
 * Declares the Retrofit calls for signing in, signing up, password reset, token refresh and
 * logout. Each path is relative, so Retrofit resolves it against the base URL of the Retrofit
 * instance that creates this interface. No request is sent until a caller executes or enqueues the
 * returned Call.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.request.FacebookOrGoogleAuthenticationRequest
import com.dradavia.zoopix.android.network.api.request.FacebookOrGoogleSignUpRequest
import com.dradavia.zoopix.android.network.api.request.LocalAuthenticationRequest
import com.dradavia.zoopix.android.network.api.request.RefreshTokenRequest
import com.dradavia.zoopix.android.network.api.request.ResetPasswordRequest
import com.dradavia.zoopix.android.network.api.response.ChatTokenResponse
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.FacebookOrGoogleSignUpResponse
import com.dradavia.zoopix.android.network.api.response.SendEmailResponse
import com.dradavia.zoopix.android.network.api.response.SessionResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthenticationEndpoint {
    @POST("local")
    fun localLogin(@Body body: LocalAuthenticationRequest): Call<DataResponse<SessionResponse>>

    @POST("facebook/login")
    fun facebookLogin(@Body body: FacebookOrGoogleAuthenticationRequest): Call<DataResponse<SessionResponse>>

    @POST("google/login")
    fun googleLogin(@Body body: FacebookOrGoogleAuthenticationRequest): Call<DataResponse<SessionResponse>>

    /**
     * Facebook and Google share one request type for each step, and sign-up replies come back as
     * FacebookOrGoogleSignUpResponse rather than a session.
     */
    @POST("facebook/signup")
    fun facebookSignUp(@Body body: FacebookOrGoogleSignUpRequest): Call<FacebookOrGoogleSignUpResponse>

    @POST("google/signup")
    fun googleSignUp(@Body body: FacebookOrGoogleSignUpRequest): Call<FacebookOrGoogleSignUpResponse>

    @POST("local/forgot")
    fun forgotPassword(@Body email: ResetPasswordRequest): Call<SendEmailResponse>

    /**
     * Returns the same DataResponse<SessionResponse> as the three login calls, so one handler can
     * process a refreshed session and a new one.
     */
    @POST("local/refreshToken")
    fun refreshToken(@Body body: RefreshTokenRequest): Call<DataResponse<SessionResponse>>

    /**
     * Sends no body, as logout below also does.
     */
    @POST("local/refreshChatToken")
    fun refreshChatToken(): Call<DataResponse<ChatTokenResponse>>

    @POST("logout")
    fun logout(): Call<Unit>

}
