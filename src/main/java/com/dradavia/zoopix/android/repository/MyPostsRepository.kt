/*
 * Wraps the post endpoints of MyPostsEndpoint: listing a pet's posts and feed, deleting posts and
 * comments, publishing image or video posts, and editing a post's title, links or tags. The list
 * and delete calls block on execute() and return the raw Retrofit Response, so callers must run
 * them off the main thread. Publishing and updating enqueue their calls and report through success
 * and failure callbacks. publishImage and publishVideo only check their nullable names and then
 * delegate to publishPost, which builds the PostRequest. Each call builds a new service from
 * ServiceGenerator with the given Context.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.google.gson.GsonBuilder
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.MyPostsEndpoint
import com.dradavia.zoopix.android.network.api.request.PostRequest
import com.dradavia.zoopix.android.network.api.request.UpdatePostRequest
import com.dradavia.zoopix.android.network.api.request.UpdateTagPostRequest
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.util.BaseGsonConverter
import com.dradavia.zoopix.android.util.UserUtils
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

object MyPostsRepository {

    const val MIME_TYPE_VIDEO = "video/mp4"
    /**
     * publishImage always sends this type, while publishVideo takes its type from the caller.
     */
    const val MIME_TYPE_IMAGE = "image/jpeg"

    @JvmStatic
    fun getPosts(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PostsResponse>? {
        // Blocks until the response arrives. offset defaults to 0, and a null pagination sends a
        // null timeline.
        return ServiceGenerator.createService(context, MyPostsEndpoint::class.java).getPosts(petId, offset, limit, pagination?.timeline).execute()
    }

    @JvmStatic
    fun getFeed(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PostsResponse>? {
        // Same as getPosts, but against the feed endpoint.
        return ServiceGenerator.createService(context, MyPostsEndpoint::class.java).getFeed(petId, offset, limit, pagination?.timeline).execute()
    }

    @JvmStatic
    fun deletePost(context: Context, petId: Int, postId: Int): Response<Unit> {
        // Uses the multipart service, unlike deleteComment. Because it blocks on execute(), a
        // transport error is thrown to the caller rather than reported through a callback.
        return ServiceGenerator.createMultipartService(context, MyPostsEndpoint::class.java).deletePost(petId, postId).execute()
    }

    @JvmStatic
    fun publishImage(
        context: Context,
        fileName: String?,
        width: Int,
        height: Int,
        title: String?,
        category: SearchCategory?,
        petPhotoTags: String?,
        additionalInfoUrl: String? = null,
        success: (response: Response<PostResponse>) -> Unit,
        failure: (error: ErrorResponse) -> Unit
    ) {
        // With a null fileName nothing is sent and neither callback runs.
        if (fileName != null) {
            // Images pass null for both the thumbnail key and the audio flag.
            publishPost(
                context,
                fileName,
                width,
                height,
                title,
                category,
                petPhotoTags,
                null,
                additionalInfoUrl,
                null,
                MIME_TYPE_IMAGE,
                success,
                failure
            )
        }
    }

    @JvmStatic
    fun publishVideo(
        context: Context,
        fileName: String?,
        mimeType: String,
        imageWidth: Int,
        imageHeight: Int,
        title: String?,
        category: SearchCategory?,
        petPhotoTags: String?,
        thumbnailName: String?,
        additionalInfoUrl: String? = null,
        audio: Boolean? = null,
        success: (response: Response<PostResponse>) -> Unit,
        failure: (error: ErrorResponse) -> Unit
    ) {
        // The video file and its thumbnail must both be named; otherwise the method returns
        // without calling either callback.
        if (fileName != null && thumbnailName != null) {
            publishPost(context, fileName, imageWidth, imageHeight, title, category, petPhotoTags, thumbnailName, additionalInfoUrl, audio, mimeType, success, failure)
        }
    }

    @JvmStatic
    fun publishPost(
        context: Context,
        fileName: String,
        imageWidth: Int,
        imageHeight: Int,
        title: String?,
        category: SearchCategory?,
        petPhotoTags: String?,
        thumbName: String?,
        additionalInfoUrl: String? = null,
        audio: Boolean? = null,
        mimeType: String,
        success: (response: Response<PostResponse>) -> Unit,
        failure: (error: ErrorResponse) -> Unit
    ) {
        // This is the multipart variant of the service, as in deletePost.
        val service = ServiceGenerator.createMultipartService(context, MyPostsEndpoint::class.java)

        val postRequest = PostRequest()
        // Only non-null values are copied, so any field left unset keeps the default given by
        // PostRequest.
        title?.let { postRequest.title = it }
        audio?.let { postRequest.audio = it }
        // The request carries the category's searchTerm, not the category object.
        category?.let { postRequest.category = it.searchTerm }
        petPhotoTags?.let { postRequest.petPhotoTags = it }

        // additionalInfoUrl is stored in the field named by the category's
        // additionalInfoParamName. For example, "needsLoveURL" fills needsLoveURL. Any other name,
        // or a null name, drops the URL.
        if (category != null && additionalInfoUrl != null) {
            category.additionalInfoParamName?.let { paramName ->
                when (paramName) {
                    "needsLoveURL" -> postRequest.needsLoveURL = additionalInfoUrl
                    "zoopermartURL" -> postRequest.zoopermartURL = additionalInfoUrl
                }
            }
        }
        postRequest.mediaKey = fileName
        postRequest.mimeType = mimeType
        postRequest.imageWidth = imageWidth
        postRequest.imageHeight = imageHeight
        postRequest.mediaThumbKey = thumbName

        // The pet id comes from the current pet rather than from a parameter. When there is no
        // current pet, nothing is sent and no callback runs.
        val pet = UserUtils.getCurrentPet(context)

        if (pet != null) {
            service.publishPost(
                petId = pet.id,
                postRequest = postRequest
            ).enqueue({ response ->
                if (response.isSuccessful) {
                    success(response)
                } else {
                    val errorResponse: ResponseBody? = response.errorBody()

                    try {
                        val gsonBuilder = GsonBuilder()
                        val gson = gsonBuilder.setPrettyPrinting().create()

                        // Parses the error JSON into an ErrorResponse and stamps the HTTP code on
                        // it, for example 422. With a null body, Gson returns null, so setting
                        // statusCode throws and control falls to the catch below.
                        val errorBody = gson.fromJson(errorResponse?.string(), ErrorResponse::class.java)
                        errorBody.statusCode = response.code()
                        failure(errorBody)
                    } catch (ignored: Exception) {
                        // Any parse failure is reported with the generic message and status 500,
                        // whatever the server's real code was.
                        failure(ErrorResponse(Exception(context.getString(R.string.error_unexpected)))
                            .apply { statusCode = 500 })
                    } finally {
                        // The body is closed on both the success and the failure path of the
                        // parse.
                        errorResponse?.close()
                    }
                }
            }, {
                // Transport failures wrap the throwable directly, and no statusCode is set here.
                failure(ErrorResponse(it))
            })
        }
    }

    @JvmStatic
    fun deleteComment(context: Context, petId: Int, postId: Int, commentId: Int): Response<Unit> {
        // Blocks like getPosts and uses the plain service.
        return ServiceGenerator.createService(context, MyPostsEndpoint::class.java).deleteComment(petId, postId, commentId).execute()
    }

    @JvmStatic
    fun updatePost(context: Context, petId: Int, postId: Int, title: String?, needsLoveURL: String? = null, zoopermartURL: String? = null, success: (response: Response<PostResponse>) -> Unit, failure: (throwable: Throwable) -> Unit) {
        val service = ServiceGenerator.createService(context, MyPostsEndpoint::class.java)

        // The parameter is named title, but its UpdatePostRequest carries the title and both link
        // fields.
        service.updatePostTitle(
            petId = petId,
            postId = postId,
            title = UpdatePostRequest(title, needsLoveURL, zoopermartURL)
        ).enqueue({ response ->
            if (response.isSuccessful) {
                success(response)
            } else {
                val errorResponse: ResponseBody? = response.errorBody()
                // When the error body is null, neither callback runs.
                if (errorResponse != null) {
                    try {
                        // Expects the "error" value to be a JSON string that itself holds an
                        // object with "message". For example, {"error":"{\"message\":\"Too
                        // long\"}"} yields failure("Too long"). Any other shape falls to the
                        // generic message.
                        val errorMessage = JSONObject(errorResponse.string()).getString("error")
                        val message = JSONObject(errorMessage).getString("message")
                        failure(Exception(message))
                    } catch (ignored: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        errorResponse.close()
                    }
                }
            }
        }, {
            failure(it)
        })
    }

    @JvmStatic
    fun updatePostTags(context: Context, petId: Int, postId: Int, tags: ArrayList<PetTag>, success: (response: Response<PostResponse>) -> Unit, failure: (throwable: Throwable) -> Unit) {
        val service = ServiceGenerator.createService(context, MyPostsEndpoint::class.java)

        // Each tag is turned into JSON text by the converter. Kotlin's List.toString then joins
        // the pieces as "[{...}, {...}]", and an empty list gives "[]".
        val converter = BaseGsonConverter(PetTag::class.java)
        val tagsStringList = tags.map {
            converter.convertObject(it).toString()
        }

        service.updatePostTags(
            petId = petId,
            postId = postId,
            petPhotoTags = UpdateTagPostRequest(tagsStringList.toString())
        ).enqueue({ response ->
            if (response.isSuccessful) {
                success(response)
            } else {
                val errorResponse: ResponseBody? = response.errorBody()
                if (errorResponse != null) {
                    try {
                        // Error bodies are parsed the same way as in updatePost.
                        val errorMessage = JSONObject(errorResponse.string()).getString("error")
                        val message = JSONObject(errorMessage).getString("message")
                        failure(Exception(message))
                    } catch (ignored: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        errorResponse.close()
                    }
                }
            }
        }, {
            failure(it)
        })
    }

}
