/*
 * Sends a follow request on a background thread through MyPetsRepository and reports the result on
 * the UI thread through one of two callbacks. A success passes the response's following status to
 * onFollowSuccess. A failure parses the error body as JSON, records the error name in analytics
 * and then calls onFollowError.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import com.google.gson.Gson
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.network.api.response.FollowingResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object FollowUtil {

    fun follow(context: Context, currentPetId: Int?, petIdToFollow: Int, onFollowSuccess: (followingCode: String?) -> Unit, onFollowError: (errorMessage: String?) -> Unit) {
        doAsync {
            // With a null currentPetId no request is made and neither callback ever runs.
            if (currentPetId != null) {
                val response = MyPetsRepository.followPet(context, currentPetId, petIdToFollow)
                uiThread {
                    if (response.isSuccessful) {
                        onFollowSuccess(response.body()?.data?.followingStatus)
                    } else {
                        try {
                            val gson = Gson()
                            val errorResponse: ErrorResponse = gson.fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                            AnalyticsUtils.trackCustomEventFollowError(errorResponse.error?.name ?: "unknown error")
                            // A blocked-pet error, like an unparseable body, passes null instead
                            // of the server's message.
                            if (errorResponse.error?.name != PET_BLOCKED_ERROR) {
                                onFollowError(errorResponse.error?.message)
                            } else {
                                onFollowError(null)
                            }
                        } catch (e: Exception) {
                            onFollowError(null)
                            AnalyticsUtils.trackCustomEventFollowError("unknown error")
                        }
                    }
                }
            }
        }
    }
}
