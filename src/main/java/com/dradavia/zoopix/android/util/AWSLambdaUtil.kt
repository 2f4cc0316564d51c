package com.dradavia.zoopix.android.util

import android.content.Context
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory
import com.amazonaws.regions.Regions
import com.dradavia.zoopix.android.lambda.LogSessionRequest
import timber.log.Timber

/**
 * Session analytics through an AWS Lambda function: new users, app sessions and their length.
 */
object AWSLambdaUtil {

    enum class AnalyticType(val value: String) {
        NewUser("new_user"),
        Session("session"),
        SessionLength("session_length")
    }

    interface SessionLambda {
        @LambdaFunction(functionName = "logSession")
        fun logSession(request: LogSessionRequest)
    }

    /**
     * Sends one event on the calling thread (callers run it in doAsync). start and end are UTC
     * times; end is set only for SessionLength. A failure is logged and dropped.
     */
    fun invokeSessionLambda(context: Context, type: AnalyticType, start: String?, end: String? = null) {
        val request = LogSessionRequest().apply {
            userId = UserUtils.getUser(context)?.id
            startAt = start
            endAt = end
            analyticType = type.value
            deviceId = PreferenceUtils.deviceId
        }
        try {
            LambdaInvokerFactory.builder()
                .context(context.applicationContext)
                .region(Regions.US_EAST_1)
                .credentialsProvider(AWSMobileClient.getInstance())
                .build()
                .build(SessionLambda::class.java)
                .logSession(request)
        } catch (e: Exception) {
            Timber.e(e, "Session lambda failed for ${type.value}")
        }
    }
}
