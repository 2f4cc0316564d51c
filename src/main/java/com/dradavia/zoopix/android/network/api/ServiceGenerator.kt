package com.dradavia.zoopix.android.network.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dradavia.zoopix.android.network.api.response.ApiError
import com.dradavia.zoopix.android.network.api.response.errorInvalidToken
import com.dradavia.zoopix.android.network.api.response.errorRequesterPetIdHeaderMissing
import com.dradavia.zoopix.android.network.api.response.errorRequesterPetIdNotValid
import com.dradavia.zoopix.android.network.api.response.errorUserNotFound
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.android.util.UserUtils
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit services of the Zoopix API. Every service starts from [apiBaseUrl], the one
 * setting for the server's address.
 */
object ServiceGenerator {
    /** The system property that sets [apiBaseUrl] when the process starts. */
    const val API_BASE_URL_PROPERTY = "zoopix.api.baseUrl"

    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_REQUESTER_PET_ID = "Requester-Pet-Id"

    /**
     * The server's base URL, ending in "/": endpoint paths resolve under it. Read by every service
     * created after a change, and by the avatar URLs of ImageUtils.
     */
    @JvmStatic
    var apiBaseUrl: String = System.getProperty(API_BASE_URL_PROPERTY) ?: "http://127.0.0.1:8080/api/"

    /**
     * Sends the stored token and the current pet's id, which the pet-scoped calls need. A call
     * refused for that pet has the user choose another; one refused for the session logs out.
     */
    @JvmStatic
    fun <S> createService(context: Context, serviceClass: Class<S>): S {
        val prefs = Preference_Prefs.getInstance(context)
        return create(serviceClass, prefs.getToken(), prefs.getCurrentPet()?.id, HttpClient.okHttpClient, context.applicationContext)
    }

    /** For uploads: like [createService], with longer timeouts. */
    @JvmStatic
    fun <S> createMultipartService(context: Context, serviceClass: Class<S>): S {
        val prefs = Preference_Prefs.getInstance(context)
        val client = HttpClient.okHttpClient
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
        return create(serviceClass, prefs.getToken(), prefs.getCurrentPet()?.id, client, context.applicationContext)
    }

    /** Sends the stored token only, for calls made before a current pet is known. */
    @JvmStatic
    fun <S> createAuthOnlyService(context: Context, serviceClass: Class<S>): S =
        create(serviceClass, Preference_Prefs.getInstance(context).getToken(), null, HttpClient.okHttpClient)

    /** Sends no token: registration and the look-ups made before an account exists. */
    @JvmStatic
    fun <S> createRegisterService(serviceClass: Class<S>): S =
        create(serviceClass, null, null, HttpClient.okHttpClient)

    /** Sends the given token, such as a Facebook or Google one, instead of the stored one. */
    @JvmStatic
    fun <S> createServiceWithToken(token: String, serviceClass: Class<S>): S =
        create(serviceClass, token, null, HttpClient.okHttpClient)

    private fun <S> create(serviceClass: Class<S>, token: String?, petId: Int?, client: OkHttpClient.Builder, context: Context? = null): S {
        client.addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header(HEADER_AUTHORIZATION, "Bearer $it") }
            petId?.let { request.header(HEADER_REQUESTER_PET_ID, it.toString()) }
            chain.proceed(request.build()).also { response -> context?.let { onRefused(it, response) } }
        }
        return Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }

    /** Reads the error name of a refused call ({"error": {"name", "message"}}) and acts on the main thread. */
    private fun onRefused(context: Context, response: Response) {
        if (response.isSuccessful) return
        val name = try {
            Gson().fromJson(JSONObject(response.peekBody(Long.MAX_VALUE).string()).getString("error"), ApiError::class.java)?.name
        } catch (e: Exception) {
            null
        }
        when (name) {
            errorRequesterPetIdNotValid, errorRequesterPetIdHeaderMissing ->
                Handler(Looper.getMainLooper()).post { UserUtils.invalidateCurrentPet(context) }
            errorInvalidToken, errorUserNotFound -> Handler(Looper.getMainLooper()).post { UserUtils.logout() }
        }
    }
}
