package com.dradavia.zoopix.android.extension

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the call asynchronously with two lambdas instead of a Callback: onResponse gets every HTTP
 * response, successful or not; onFailure gets transport errors.
 */
fun <T> Call<T>.enqueue(onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            onResponse(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            onFailure(t)
        }
    })
}
