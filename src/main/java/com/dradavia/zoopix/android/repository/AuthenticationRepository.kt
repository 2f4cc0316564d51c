package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.AuthenticationEndpoint
import com.dradavia.zoopix.android.network.api.request.FacebookOrGoogleAuthenticationRequest
import com.dradavia.zoopix.android.network.api.request.FacebookOrGoogleSignUpRequest
import com.dradavia.zoopix.android.network.api.request.LocalAuthenticationRequest
import com.dradavia.zoopix.android.network.api.request.RefreshTokenRequest
import com.dradavia.zoopix.android.network.api.request.ResetPasswordRequest
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.ApiError
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.network.api.response.FacebookOrGoogleSignUpResponse
import com.dradavia.zoopix.android.network.api.response.ProfileToConfirm
import com.dradavia.zoopix.android.network.api.response.SendEmailResponse
import com.dradavia.zoopix.android.network.api.response.SessionResponse
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.google.gson.Gson
import org.json.JSONObject
import retrofit2.Response

/**
 * Sign-in, sign-up and the session. The Facebook and Google callbacks may return a value (the
 * confirm-account screen passes lambdas that end in uiThread); it is not used. A session the server opens is stored (token, chat token,
 * current pet), so the services created afterwards carry it.
 */
object AuthenticationRepository {
    @JvmStatic
    fun localLogin(
        context: Context,
        email: String,
        password: String,
        deviceId: String,
        success: (Response<DataResponse<SessionResponse>>) -> Unit,
        error: (ErrorResponse) -> Unit
    ) {
        ServiceGenerator.createRegisterService(AuthenticationEndpoint::class.java)
            .localLogin(LocalAuthenticationRequest(email, password, deviceId))
            .enqueue(sessionResponse(context, success, error), { error(ErrorResponse(it)) })
    }

    /** [token] is the Facebook access token; it travels as the request's bearer token. */
    @JvmStatic
    fun facebookLogin(
        context: Context?,
        token: String,
        deviceId: String?,
        success: (Response<DataResponse<SessionResponse>>) -> Any?,
        error: (ErrorResponse) -> Any?
    ) {
        ServiceGenerator.createServiceWithToken(token, AuthenticationEndpoint::class.java)
            .facebookLogin(FacebookOrGoogleAuthenticationRequest(deviceId.orEmpty()))
            .enqueue(sessionResponse(context, success, error), { error(ErrorResponse(it)) })
    }

    /** [token] is the Google id token; it travels as the request's bearer token. */
    @JvmStatic
    fun googleLogin(
        context: Context?,
        token: String,
        deviceId: String?,
        success: (Response<DataResponse<SessionResponse>>) -> Any?,
        error: (ErrorResponse) -> Any?
    ) {
        ServiceGenerator.createServiceWithToken(token, AuthenticationEndpoint::class.java)
            .googleLogin(FacebookOrGoogleAuthenticationRequest(deviceId.orEmpty()))
            .enqueue(sessionResponse(context, success, error), { error(ErrorResponse(it)) })
    }

    @JvmStatic
    fun facebookSignUp(
        token: String,
        deviceId: String,
        name: String,
        userType: UserRequest.Companion.UserType,
        success: (Response<FacebookOrGoogleSignUpResponse>) -> Any?,
        error: (ErrorResponse) -> Any?
    ) {
        ServiceGenerator.createServiceWithToken(token, AuthenticationEndpoint::class.java)
            .facebookSignUp(FacebookOrGoogleSignUpRequest(deviceId, name, userType.value))
            .enqueue({ if (it.isSuccessful) success(it) else error(errorResponse(it)) }, { error(ErrorResponse(it)) })
    }

    @JvmStatic
    fun googleSignUp(
        token: String,
        deviceId: String,
        name: String,
        userType: UserRequest.Companion.UserType,
        success: (Response<FacebookOrGoogleSignUpResponse>) -> Any?,
        error: (ErrorResponse) -> Any?
    ) {
        ServiceGenerator.createServiceWithToken(token, AuthenticationEndpoint::class.java)
            .googleSignUp(FacebookOrGoogleSignUpRequest(deviceId, name, userType.value))
            .enqueue({ if (it.isSuccessful) success(it) else error(errorResponse(it)) }, { error(ErrorResponse(it)) })
    }

    /** success receives every response; the caller reads isSuccessful and the error body. */
    @JvmStatic
    fun forgotPassword(email: String, success: (Response<SendEmailResponse>?) -> Unit, error: (Throwable) -> Unit) {
        ServiceGenerator.createRegisterService(AuthenticationEndpoint::class.java)
            .forgotPassword(ResetPasswordRequest(email))
            .enqueue(success, error)
    }

    /**
     * Replaces the stored session with a new one; onErr when the server refuses the token (null)
     * or the call fails (its Throwable, e.g. an IOException when offline, which SplashActivity lets
     * through).
     */
    @JvmStatic
    fun refreshToken(context: Context?, deviceId: String?, onOk: () -> Unit, onErr: (Throwable?) -> Unit) {
        val ctx = context ?: return onErr(null)
        ServiceGenerator.createAuthOnlyService(ctx, AuthenticationEndpoint::class.java)
            .refreshToken(RefreshTokenRequest(deviceId))
            .enqueue(sessionResponse(ctx, { onOk() }, { onErr(null) }), { onErr(it) })
    }

    @JvmStatic
    fun refreshChatToken(context: Context?, onOk: () -> Unit, onErr: () -> Unit) {
        val ctx = context ?: return onErr()
        ServiceGenerator.createAuthOnlyService(ctx, AuthenticationEndpoint::class.java)
            .refreshChatToken()
            .enqueue({ response ->
                val chatToken = response.body()?.data?.sendbirdToken
                if (response.isSuccessful && chatToken != null) {
                    Preference_Prefs.getInstance(ctx).putSendbirdToken(chatToken)
                    onOk()
                } else {
                    onErr()
                }
            }, { onErr() })
    }

    /**
     * Ends the session on the server: onSuccess when it did, onDone in every case. The session
     * stored on the device is ended by the caller (UserUtils.logout).
     */
    @JvmStatic
    fun logout(context: Context, onSuccess: () -> Unit, onDone: () -> Unit) {
        ServiceGenerator.createAuthOnlyService(context, AuthenticationEndpoint::class.java)
            .logout()
            .enqueue({
                if (it.isSuccessful) onSuccess()
                onDone()
            }, { onDone() })
    }

    /** Stores the session of a successful response, then hands the response on. */
    private fun sessionResponse(
        context: Context?,
        success: (Response<DataResponse<SessionResponse>>) -> Any?,
        error: (ErrorResponse) -> Any?
    ): (Response<DataResponse<SessionResponse>>) -> Unit = { response ->
        val session = response.body()?.data
        if (response.isSuccessful && session != null) {
            context?.let { storeSession(it, session) }
            success(response)
        } else {
            error(errorResponse(response))
        }
    }

    private fun storeSession(context: Context, session: SessionResponse) {
        val prefs = Preference_Prefs.getInstance(context)
        prefs.putToken(session.token)
        prefs.putSendbirdToken(session.sendbirdToken)
        prefs.putAgreedPromise(session.agreedPromise)
        // The pet last used on any device stays current; otherwise the first pet.
        (session.pets.firstOrNull { it.id.toLong() == session.petLastInteractedId } ?: session.pets.firstOrNull())
            ?.let { prefs.putCurrentPet(it) }
        prefs.putUserType(UserRequest.Companion.UserType.valueOf(session.type.uppercase()))
    }

    /**
     * Reads the error body: {"error": {"name", "message"}, "profile": {"name", "email"}}. The
     * "error" value may also arrive as a JSON-encoded string.
     */
    private fun errorResponse(response: Response<*>): ErrorResponse {
        val errorResponse = ErrorResponse(null)
        errorResponse.statusCode = response.code()
        try {
            response.errorBody()?.use { body ->
                val json = JSONObject(body.string())
                val gson = Gson()
                if (json.has("error")) {
                    errorResponse.error = gson.fromJson(json.getString("error"), ApiError::class.java)
                }
                if (json.has("profile")) {
                    errorResponse.profile = gson.fromJson(json.getString("profile"), ProfileToConfirm::class.java)
                }
            }
        } catch (e: Exception) {
            errorResponse.error = ApiError(message = response.message())
        }
        return errorResponse
    }
}
