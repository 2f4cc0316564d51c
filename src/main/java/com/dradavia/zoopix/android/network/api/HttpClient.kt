/*
 * Hands out an OkHttpClient.Builder through the okHttpClient getter. Each read runs the getter
 * body again and returns a new builder, so settings one caller adds do not reach other callers.
 */
package com.dradavia.zoopix.android.network.api

import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object HttpClient {
    private val unsafeOkHttpClient: OkHttpClient.Builder
        get() {
            try {
                // Create a trust manager that does not validate certificate chains
                val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                    @Throws(CertificateException::class)
                    override fun checkClientTrusted(
                        chain: Array<X509Certificate>,
                        authType: String
                    ) {
                    }

                    @Throws(CertificateException::class)
                    override fun checkServerTrusted(
                        chain: Array<X509Certificate>,
                        authType: String
                    ) {
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate?> {
                        return arrayOfNulls(0)
                    }
                })

                // Install the all-trusting trust manager
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, SecureRandom())

                // Create an ssl socket factory with our all-trusting manager
                val sslSocketFactory =
                    sslContext.socketFactory

                val builder = OkHttpClient.Builder()
                builder.sslSocketFactory(
                    sslSocketFactory,
                    trustAllCerts[0] as X509TrustManager
                )
                builder.hostnameVerifier(HostnameVerifier { hostname, session -> true })
                return builder
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

    /**
     * JvmStatic lets Java callers use HttpClient.getOkHttpClient() without going through INSTANCE.
     */
    @JvmStatic
    val okHttpClient: OkHttpClient.Builder
        get() {
            // The unsafe client is only used against a local server environment
            return if ("prod" == "local") {
                unsafeOkHttpClient
            } else {
                OkHttpClient.Builder()
            }
        }
}
