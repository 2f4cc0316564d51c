/*
 * Fetches the current user's Facebook friends list and turns it into a ContactResponse, logging
 * the user in first when no access token is active. Results come back through the caller's success
 * and failure lambdas, never as return values. Both the login and the Graph request finish
 * asynchronously, so either lambda runs later, after findFriends has returned.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.GsonBuilder
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.model.ContactFacebookDeserializer
import com.dradavia.zoopix.android.model.ContactFacebookSerializer
import com.dradavia.zoopix.android.network.api.response.ContactResponse
import timber.log.Timber

class FacebookUtils {

    companion object {

        /**
         * Permissions asked for in each login that findFriends starts; "user_friends" is the one
         * that lets the /me/friends request return friends.
         */
        val FACEBOOK_PERMISSIONS = listOf("public_profile", "user_friends", "email")
        /**
         * Used as the message of the Throwable passed to failure on cancel, so callers can tell a
         * user cancel from a real error by comparing the message.
         */
        val FACEBOOK_ERROR_USER_CANCEL = "FACEBOOK_ERROR_USER_CANCEL"

        /**
         * The callbackManager is the link through which the login result reaches the callback
         * registered below.
         */
        fun findFriends(
                activity: Activity,
                callbackManager: CallbackManager,
                success: (friendsResponse: ContactResponse) -> Unit,
                failure: (exception: Throwable) -> Unit) {

            if (AccessToken.isCurrentAccessTokenActive()) {
                findFriendsRequest(success, failure)
            } else {
                // No active token: log in first, then request the friends list
                LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        if (Timber.treeCount() > 0)
                            Timber.d(null as Throwable?, "Facebook onSuccess.")
                        findFriendsRequest(success, failure)
                    }

                    override fun onCancel() {
                        if (Timber.treeCount() > 0)
                            Timber.d(null as Throwable?, "Facebook onCancel.")
                        // A cancelled login is reported through failure with
                        // FACEBOOK_ERROR_USER_CANCEL, not as a FacebookException.
                        failure(Throwable(FACEBOOK_ERROR_USER_CANCEL))
                    }

                    override fun onError(error: FacebookException) {
                        if (Timber.treeCount() > 0)
                            Timber.d(null as Throwable?, "Facebook onError.")
                        failure(error)
                    }
                })

                // The callback is registered before logIn starts, so that the login result has a
                // handler when it arrives.
                LoginManager.getInstance().logIn(activity, FACEBOOK_PERMISSIONS)
            }
        }

        private fun findFriendsRequest(
                success: (friendsResponse: ContactResponse) -> Unit,
                failure: (exception: Throwable) -> Unit) {

            // The query limits each friend to email and name, which are the fields the Contact
            // adapters read.
            val request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/friends?fields=email,name",
                    GraphRequest.Callback { response ->
                        if (Timber.treeCount() > 0)
                            Timber.d(null as Throwable?, "facebook response =========> " + response)

                        if (response.error == null) {
                            // Gson is set up to turn the Graph JSON into Contact objects through
                            // the Facebook-specific adapters.
                            val friendsResponse = GsonBuilder()
                                    .registerTypeAdapter(Contact::class.java, ContactFacebookDeserializer())
                                    .registerTypeAdapter(Contact::class.java, ContactFacebookSerializer())
                                    .create()
                                    .fromJson(response.jsonObject.toString(), ContactResponse::class.java)
                            success(friendsResponse)
                        } else {
                            Timber.e(response.error!!.exception)
                            failure(response.error!!.exception)
                        }
                    })

            // Returns right away; one of the lambdas runs once the response arrives.
            request.executeAsync()
        }
    }
}
