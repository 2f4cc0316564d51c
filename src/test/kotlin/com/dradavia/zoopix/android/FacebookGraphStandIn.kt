/*
 * Stand-in for Facebook's Graph API, which can't be had here: a Robolectric shadow of the SDK's
 * GraphRequest (the test class instruments com.facebook.GraphRequest) that answers "/me/friends"
 * with the friends the test gives, on the main looper, as the SDK's own GraphResponse; other
 * paths get an error response.
 */
package com.dradavia.zoopix.android

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookRequestError
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(GraphRequest::class)
class FacebookGraphStandIn {
    @RealObject
    lateinit var request: GraphRequest

    @Implementation
    fun executeAsync(): GraphRequestAsyncTask? {
        val response = if (request.graphPath?.startsWith("/me/friends") == true) {
            val body = JSONObject().put("data", JSONArray(friends))
            GraphResponse(request, null, body.toString(), body)
        } else GraphResponse(request, null, FacebookRequestError(404, "GraphMethodException", "not served here"))
        Handler(Looper.getMainLooper()).post { request.callback?.onCompleted(response) }
        return null
    }

    companion object {
        /** The signed-in Facebook user's friends, as the Graph API's JSON array ({"id", "name"}). */
        var friends = "[]"
    }
}
