/*
 * Stand-in for the AWS Lambda invoker (com.amazonaws:aws-android-sdk-lambda), which no registry
 * serves. build() returns a proxy of the interface: each @LambdaFunction call is turned into an
 * invocation (function name and the argument as a JSON payload) that is recorded and logged
 * instead of being sent to AWS. The functions are fire-and-forget, so calls return null.
 */
package com.amazonaws.mobileconnectors.lambdainvoker

import android.content.Context
import android.util.Log
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Regions
import com.google.gson.Gson
import java.lang.reflect.Proxy

class LambdaInvokerFactory private constructor(val region: Regions?) {

    class Invocation(val functionName: String, val payload: String)

    class Builder {
        private var region: Regions? = null

        fun context(context: Context) = this

        fun region(region: Regions) = apply { this.region = region }

        fun credentialsProvider(provider: AWSCredentialsProvider) = this

        fun build() = LambdaInvokerFactory(region)
    }

    fun <T> build(type: Class<T>): T {
        val proxy = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val name = method.getAnnotation(LambdaFunction::class.java)?.functionName
                ?.takeIf { it.isNotEmpty() } ?: method.name
            val payload = Gson().toJson(args?.firstOrNull())
            synchronized(invocations) { invocations.add(Invocation(name, payload)) }
            Log.i("LambdaInvoker", "$name($region) $payload")
            null
        }
        @Suppress("UNCHECKED_CAST")
        return proxy as T
    }

    companion object {
        /** Every invocation made so far, oldest first. */
        val invocations = ArrayList<Invocation>()

        @JvmStatic
        fun builder() = Builder()
    }
}
