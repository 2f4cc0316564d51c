package com.dradavia.zoopix.android.extension

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the call asynchronously. onResponse receives every HTTP response, successful or not;
 * onFailure receives the Throwable of a call that produced no response.
 */
fun <T> Call<T>.enqueue(onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = onResponse(response)

        override fun onFailure(call: Call<T>, t: Throwable) = onFailure(t)
    })
}

/**
 * The same, for callers that pass the call as the first argument (the extension's Java form).
 */
@JvmName("enqueueCall")
fun <T> enqueue(call: Call<T>, onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
    call.enqueue(onResponse, onFailure)
}
