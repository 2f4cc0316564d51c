/*
 * Wraps the MyPetsEndpoint API calls for pets, profiles, friends, followers and privacy. Every
 * method builds a new endpoint service through ServiceGenerator, then either runs the call with
 * execute() and returns the Response, or passes success and failure handlers to the enqueue
 * extension. The create and update methods send multipart forms: each present value becomes a
 * form-data text part, each absent value becomes null, and an optional image file is attached.
 * After a successful save they store the returned pet through UserUtils.saveCurrentPet. On an
 * unsuccessful response they turn the error body's nested message into an Exception.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import android.net.Uri
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.MyPetsEndpoint
import com.dradavia.zoopix.android.network.api.request.PrivacyRequest
import com.dradavia.zoopix.android.network.api.request.SwitchPetRequest
import com.dradavia.zoopix.android.network.api.response.BusinessTypeFlagsResponse
import com.dradavia.zoopix.android.network.api.response.ChatFriendsResponse
import com.dradavia.zoopix.android.network.api.response.EmailConfirmationResponse
import com.dradavia.zoopix.android.network.api.response.FindFriendsPetsResponse
import com.dradavia.zoopix.android.network.api.response.FollowersResponse
import com.dradavia.zoopix.android.network.api.response.FollowingResponse
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import com.dradavia.zoopix.android.util.UserUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Response
import java.io.File

/**
 * A stateless singleton. No service or response is cached between calls, so the methods can be
 * called in any order.
 */
object MyPetsRepository {
    @JvmStatic
    fun getBusinessTypeFlags(
        context: Context,
        success: (BusinessTypeFlagsResponse) -> Unit,
        failure: (t: Throwable) -> Unit
    ) {
        // Uses the plain factory. The profile-writing methods below use createMultipartService
        // instead.
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)

        service.getBusinessTypeFlags().enqueue(
            {
                // A successful status is handed on as the parsed body. Any other status goes
                // through error-body parsing, and the raw Response is not exposed.
                if (it.isSuccessful) {
                    // The !! assumes a successful response always has a body. A successful reply
                    // with no body throws a NullPointerException inside the handler instead of
                    // calling success or failure.
                    success(it.body()!!)
                } else {
                    // If there is no error body, neither success nor failure is called for this
                    // response.
                    it.errorBody()?.let {
                        try {
                            // Expects an error body shaped like {"error": {"message": "..."}}.
                            // string() reads the whole body, and a second read of the same body is
                            // not possible.
                            val jsonObject = JSONObject(it.string())
                            val jsonToStr = jsonObject.getString("error")
                            val requestErrorObj = JSONObject(jsonToStr)
                            // Only the inner message reaches the caller. The HTTP status code is
                            // dropped.
                            failure(Exception(requestErrorObj.getString("message")))
                        } catch (e: Exception) {
                            // Catches malformed JSON, a missing "error" or "message" key and a
                            // failed read. All of these become the generic localized error text.
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            // Closes the error body whether or not parsing succeeded, so the
                            // response's resources are released on every path.
                            it.close()
                        }
                    }
                }
            },
            failure
        )
    }

    /**
     * Passes both callbacks through unchanged. onSuccess receives the whole Response, so the
     * caller has to check isSuccessful and read any error body itself.
     */
    @JvmStatic
    fun getProfile(
        context: Context,
        petId: Int,
        onSuccess: (Response<ProfileResponse>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)

        service.getProfile(petId).enqueue(onSuccess, onError)
    }

    /**
     * Runs synchronously on the calling thread through Retrofit's execute(). On Android, a network
     * call made on the main thread throws NetworkOnMainThreadException, so this must be called
     * from a background thread.
     */
    @JvmStatic
    fun switchPet(context: Context, petId: Int): Response<Unit>? {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
        return service.switchPet(SwitchPetRequest(petId)).execute()
    }

    /**
     * Unlike the other methods, this one uses createAuthOnlyService, which is a different service
     * factory from the one used elsewhere. Like switchPet, it blocks the calling thread.
     */
    @JvmStatic
    fun getMyPets(context: Context): Response<PetsResponse>? {
        val service = ServiceGenerator.createAuthOnlyService(context, MyPetsEndpoint::class.java)
        return service.getMyPets().execute()
    }

    /**
     * A blocking call whose result is typed as an email-confirmation response. Exceptions thrown
     * by execute(), such as network IOExceptions, reach the caller.
     */
    @JvmStatic
    fun deletePet(context: Context, petId: Int): Response<EmailConfirmationResponse> =
        ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
                .deletePet(petId).execute()

    @JvmStatic
    fun getFollowings(
            context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?
    ): Response<PetsResponse>? {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
        // pagination?.timeline passes null when no Pagination is given, typically for a first
        // page. A later page passes the timeline from the earlier result together with offset and
        // limit.
        return service.getFollowings(petId, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Follows the same paging pattern as getFollowings, but the response type is
     * FindFriendsPetsResponse rather than PetsResponse.
     */
    @JvmStatic
    fun getFindFriends(
            context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?
    ): Response<FindFriendsPetsResponse>? {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
        return service.getFindFriends(petId, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Same paging arguments as getFollowings. Only the endpoint method differs.
     */
    @JvmStatic
    fun getFindFacebookFriends(
            context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?
    ): Response<PetsResponse>? {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
        return service.getFindFacebookFriends(petId, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Same paging arguments as getFollowings. Only the endpoint method differs.
     */
    @JvmStatic
    fun getFindEmailFriends(
            context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?
    ): Response<PetsResponse>? {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
        return service.getFindEmailFriends(petId, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Creates a pet profile. Every text field is required here, unlike in updatePetProfile, where
     * each one may be left out.
     */
    @JvmStatic
    fun savePetProfile(
        context: Context,
        fileUri: Uri?,
        name: String,
        username: String,
        species: String,
        breed: String,
        isPetRescued: Boolean,
        success: (Response<ProfileResponse>) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        // The multipart service is needed because the request mixes text parts with an optional
        // file part.
        val service =
            ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)
        // MultipartBody.FORM is multipart/form-data. Each value is sent as a plain text part.
        val nameRequestBody = RequestBody.create(MultipartBody.FORM, name)
        val usernameRequestBody = RequestBody.create(MultipartBody.FORM, username)
        val speciesRequestBody = RequestBody.create(MultipartBody.FORM, species)
        val breedRequestBody = RequestBody.create(MultipartBody.FORM, breed)
        // Booleans travel as the strings "true" or "false".
        val rescuedRequestBody = RequestBody.create(MultipartBody.FORM, isPetRescued.toString())

        // Stays null when no image is chosen, and null goes to the endpoint as the file argument.
        var filePart: MultipartBody.Part? = null
        //Attaching the image file, if any
        if (fileUri != null) {
            // Builds the file from the Uri's path component only. For example, a path of
            // /storage/pics/rex.jpg gives the file rex.jpg.
            val file = File(fileUri.path)
            val requestBody = RequestBody.create(MediaType.parse("image"), file)
            // The form field is named "file", and the uploaded file name is the last path segment,
            // such as "rex.jpg".
            filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        }

        // The argument order must match the MyPetsEndpoint.savePetProfile parameters exactly. The
        // parts are positional, so a swap would send values under the wrong field.
        service.savePetProfile(
            filePart,
            nameRequestBody,
            usernameRequestBody,
            speciesRequestBody,
            breedRequestBody,
            rescuedRequestBody
        ).enqueue(
            {
                if (it.isSuccessful) {
                    // Caches the saved pet as the current pet before calling success, so code in
                    // the success handler already sees the new pet.
                    it.body()?.profile?.let { profile -> UserUtils.saveCurrentPet(context, profile.pet) }

                    success(it)
                } else {
                    // Uses the same nested-message parsing as getBusinessTypeFlags. Without an
                    // error body, no callback is called.
                    it.errorBody()?.let {
                        try {
                            val jsonObject = JSONObject(it.string())
                            val jsonToStr = jsonObject.getString("error")
                            val requestErrorObj = JSONObject(jsonToStr)

                            failure(Exception(requestErrorObj.getString("message")))

                        } catch (e: Exception) {
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            it.close()
                        }
                    }
                }
            },
            { failure(it) }
        )
    }

    /**
     * Creates a business profile. name, username and type are required. The nullable fields, some
     * of which default to null, are sent only when given.
     */
    @JvmStatic
    fun saveBusinessProfile(
        context: Context,
        fileUri: Uri?,
        name: String,
        username: String,
        type: String,
        description: String?,
        url: String?,
        email: String? = null,
        phone: String? = null,
        founded: Int? = null,
        services: String? = null,
        success: (Response<ProfileResponse>) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        val service =
            ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)
        val nameRequestBody = RequestBody.create(MultipartBody.FORM, name)
        val usernameRequestBody = RequestBody.create(MultipartBody.FORM, username)
        val typeRequestBody = RequestBody.create(MultipartBody.FORM, type)
        // A null description gives a null part, so no body is sent for that field.
        val descriptionRequestBody = description?.let { RequestBody.create(MultipartBody.FORM, it) }
        // The local vals reuse the parameter names and shadow them from here on, so url through
        // services now refer to RequestBody? values and not to the raw inputs.
        val url = url?.let { RequestBody.create(MultipartBody.FORM, it) }
        val email = email?.let { RequestBody.create(MultipartBody.FORM, it) }
        val phone = phone?.let { RequestBody.create(MultipartBody.FORM, it) }
        // An Int year is sent as its decimal text, so 1998 becomes the part "1998".
        val founded = founded?.let { RequestBody.create(MultipartBody.FORM, it.toString()) }
        val services = services?.let { RequestBody.create(MultipartBody.FORM, it) }

        // Attaches the optional image exactly as savePetProfile does.
        var filePart: MultipartBody.Part? = null
        //Attaching the image file, if any
        if (fileUri != null) {
            val file = File(fileUri.path)
            val requestBody = RequestBody.create(MediaType.parse("image"), file)
            filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        }

        // The ten arguments are positional and must stay in the order the endpoint declares.
        service.saveBusinessProfile(
            filePart,
            nameRequestBody,
            usernameRequestBody,
            typeRequestBody,
            descriptionRequestBody,
            url,
            email,
            phone,
            founded,
            services
        ).enqueue(
            {
                if (it.isSuccessful) {
                    // Stores the returned pet as the current pet before the caller's success runs.
                    it.body()?.profile?.let { profile ->
                        UserUtils.saveCurrentPet(
                            context,
                            profile.pet
                        )
                    }
                    success(it)
                } else {
                    // Same error-body parsing and closing as the other multipart saves.
                    it.errorBody()?.let {
                        try {
                            val jsonObject = JSONObject(it.string())
                            val jsonToStr = jsonObject.getString("error")
                            val requestErrorObj = JSONObject(jsonToStr)

                            failure(Exception(requestErrorObj.getString("message")))

                        } catch (e: Exception) {
                            failure(Exception(context.getString(R.string.error_unexpected)))
                        } finally {
                            it.close()
                        }
                    }
                }
            },
            { failure(it) }
        )
    }

    /**
     * A blocking follow request from petId to petToFollowId. It returns the raw Response, so the
     * caller checks the status.
     */
    @JvmStatic
    fun followPet(
            context: Context, petId: Int, petToFollowId: Int
    ): Response<FollowingResponse> =
            ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
                    .followPet(petId, petToFollowId).execute()

    /**
     * Takes the same arguments as followPet but calls the unfollow endpoint. The third parameter
     * keeps the name petToFollowId.
     */
    @JvmStatic
    fun unFollowPet(
            context: Context, petId: Int, petToFollowId: Int
    ): Response<FollowingResponse> =
            ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
                    .unFollowPet(petId, petToFollowId).execute()

    /**
     * Paged like getFollowings, with offset defaulting to 0 and pagination?.timeline null on the
     * first page.
     */
    @JvmStatic
    fun getFollowRequests(
            context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?
    ): Response<FollowersResponse> =
            ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
                    .getFollowRequests(petId, offset, limit, pagination?.timeline).execute()

    /**
     * Blocking. followRequestId identifies the request to accept for petId.
     */
    @JvmStatic
    fun acceptFollowRequest(context: Context, petId: Int, followRequestId: Int): Response<FollowersResponse> =
        ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
            .acceptFollowRequest(petId, followRequestId).execute()


    /**
     * Mirrors acceptFollowRequest against the reject endpoint.
     */
    @JvmStatic
    fun rejectFollowRequest(context: Context, petId: Int, followRequestId: Int): Response<FollowersResponse> =
        ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
            .rejectFollowRequest(petId, followRequestId).execute()

    /**
     * Every about-field is optional. A null value becomes a null part and is not sent, so the call
     * can update one field without touching the others.
     */
    @JvmStatic
    fun updatePetAbout(
            context: Context,
            petId: Int,
            website: String?,
            birthPlace: String?,
            hometown: String?,
            mom: String?,
            dad: String?,
            siblings: String?,
            cousins: String?,
            significantOthers: String?,
            girlfriend: String?,
            boyfriend: String?,
            bestFriend: String?,
            friends: String?,
            favoritePlace: String?,
            favoriteActivity: String?,
            favoriteTreat: String?,
            favoriteToy: String?,
            favoriteFood: String?,
            success: (Response<ProfileResponse>) -> Unit,
            failure: (Throwable) -> Unit
    ) {
        // The multipart service is used even though no file is attached, because every field is
        // sent as a form part.
        val service = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)

        // Seventeen positional parts follow petId, and they must keep the endpoint's order.
        service.updatePetAbout(
                petId,
                website?.let { RequestBody.create(MultipartBody.FORM, it) },
                birthPlace?.let { RequestBody.create(MultipartBody.FORM, it) },
                hometown?.let { RequestBody.create(MultipartBody.FORM, it) },
                mom?.let { RequestBody.create(MultipartBody.FORM, it) },
                dad?.let { RequestBody.create(MultipartBody.FORM, it) },
                siblings?.let { RequestBody.create(MultipartBody.FORM, it) },
                cousins?.let { RequestBody.create(MultipartBody.FORM, it) },
                significantOthers?.let { RequestBody.create(MultipartBody.FORM, it) },
                girlfriend?.let { RequestBody.create(MultipartBody.FORM, it) },
                boyfriend?.let { RequestBody.create(MultipartBody.FORM, it) },
                bestFriend?.let { RequestBody.create(MultipartBody.FORM, it) },
                friends?.let { RequestBody.create(MultipartBody.FORM, it) },
                favoritePlace?.let { RequestBody.create(MultipartBody.FORM, it) },
                favoriteActivity?.let { RequestBody.create(MultipartBody.FORM, it) },
                favoriteTreat?.let { RequestBody.create(MultipartBody.FORM, it) },
                favoriteToy?.let { RequestBody.create(MultipartBody.FORM, it) },
                favoriteFood?.let { RequestBody.create(MultipartBody.FORM, it) }
        ).enqueue({
            if (it.isSuccessful) {
                // The server's returned pet replaces the cached current pet, even when petId is a
                // different pet from the one cached.
                it.body()?.profile?.let { profile -> UserUtils.saveCurrentPet(context, profile.pet) }

                success(it)
            } else {
                // Same nested-message parsing as the other saves. Without an error body, no
                // callback fires.
                it.errorBody()?.let {
                    try {
                        val jsonObject = JSONObject(it.string())
                        val jsonToStr = jsonObject.getString("error")
                        val requestErrorObj = JSONObject(jsonToStr)

                        failure(Exception(requestErrorObj.getString("message")))
                    } catch (e: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        it.close()
                    }
                }
            }
        }, { failure(it) })
    }

    /**
     * Partial update of a pet profile. Nulls are left out, and the two date fields have extra
     * rules below.
     */
    @JvmStatic
    fun updatePetProfile(
            context: Context,
            petId: Int,
            fileUri: Uri?,
            name: String?,
            username: String?,
            isPetRescued: Boolean?,
            bio: String?,
            breed: String?,
            petType: String?,
            gender: String?,
            showPetMemorial: Boolean?,
            birthDate: String?,
            deceasedDate: String?,
            success: (Response<ProfileResponse>) -> Unit,
            failure: (Throwable) -> Unit
    ) {

        // Multipart, because an image may be attached along with the text parts.
        val service = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)

        var filePart: MultipartBody.Part? = null
        //Attaching the image file, if any
        if (fileUri != null) {
            // Builds the upload from the Uri's path, as savePetProfile does.
            val file = File(fileUri.path)
            val requestBody = RequestBody.create(MediaType.parse("image"), file)
            filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        }

        // Positional parts, with the file second, after petId.
        service.updatePetProfile(
                petId,
                filePart,
                name?.let { RequestBody.create(MultipartBody.FORM, it) },
                username?.let { RequestBody.create(MultipartBody.FORM, it) },
                isPetRescued?.let { RequestBody.create(MultipartBody.FORM, it.toString()) },
                bio?.let { RequestBody.create(MultipartBody.FORM, it) },
                breed?.let { RequestBody.create(MultipartBody.FORM, it) },
                petType?.let { RequestBody.create(MultipartBody.FORM, it) },
                gender?.let { RequestBody.create(MultipartBody.FORM, it) },
                showPetMemorial?.let { RequestBody.create(MultipartBody.FORM, it.toString()) },
                birthDate?.let {
                    // An empty birthDate is sent as null, the same as an absent one. So "" cannot
                    // be used to send an empty value for that field.
                    if (it.isNotEmpty()) {
                        RequestBody.create(MultipartBody.FORM, it)
                    } else null
                },
                deceasedDate?.let {
                    // deceasedDate is sent only when showPetMemorial is true and the date is
                    // non-empty. With showPetMemorial null or false, or a date of "", it becomes
                    // null. showPetMemorial itself is still sent as "false" when false.
                    if (showPetMemorial != null && it.isNotEmpty() && showPetMemorial) {
                        RequestBody.create(MultipartBody.FORM, it)
                    } else null
                }
        ).enqueue({
            // On success the returned pet becomes the cached current pet, and then success is
            // called.
            if (it.isSuccessful) {
                it.body()?.profile?.let { profile -> UserUtils.saveCurrentPet(context, profile.pet) }

                success(it)
            } else {
                // Same error handling as the other profile methods.
                it.errorBody()?.let {
                    try {
                        val jsonObject = JSONObject(it.string())
                        val jsonToStr = jsonObject.getString("error")
                        val requestErrorObj = JSONObject(jsonToStr)

                        failure(Exception(requestErrorObj.getString("message")))
                    } catch (e: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        it.close()
                    }
                }
            }
        }, { failure(it) })
    }

    /**
     * Partial update of business about-fields. Each null value is sent as a null part.
     */
    @JvmStatic
    fun updateBusinessAbout(
            context: Context,
            petId: Int,
            about: String?,
            services: String?,
            type: String?,
            founded: Int?,
            president: String?,
            founder: String?,
            coFounders: String?,
            history: String?,
            mission: String?,
            partners: String?,
            success: (Response<ProfileResponse>) -> Unit,
            failure: (Throwable) -> Unit
    ) {
        // Multipart service with text parts only.
        val service = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)

        // Eleven positional arguments including petId. founded is converted from Int to text, so
        // 2005 becomes "2005".
        service.updateBusinessAbout(
                petId,
                about?.let { RequestBody.create(MultipartBody.FORM, it) },
                services?.let { RequestBody.create(MultipartBody.FORM, it) },
                type?.let { RequestBody.create(MultipartBody.FORM, it) },
                founded?.let { RequestBody.create(MultipartBody.FORM, it.toString()) },
                president?.let { RequestBody.create(MultipartBody.FORM, it) },
                founder?.let { RequestBody.create(MultipartBody.FORM, it) },
                coFounders?.let { RequestBody.create(MultipartBody.FORM, it) },
                history?.let { RequestBody.create(MultipartBody.FORM, it) },
                mission?.let { RequestBody.create(MultipartBody.FORM, it) },
                partners?.let { RequestBody.create(MultipartBody.FORM, it) }
        ).enqueue({
            if (it.isSuccessful) {
                // Caches the returned pet before calling success.
                it.body()?.profile?.let { profile -> UserUtils.saveCurrentPet(context, profile.pet) }
                success(it)
            } else {
                // Same nested-message error handling. Without an error body, no callback is
                // called.
                it.errorBody()?.let {
                    try {
                        val jsonObject = JSONObject(it.string())
                        val jsonToStr = jsonObject.getString("error")
                        val requestErrorObj = JSONObject(jsonToStr)

                        failure(Exception(requestErrorObj.getString("message")))
                    } catch (e: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        it.close()
                    }
                }
            }
        }, { failure(it) })
    }

    /**
     * Partial update of a business profile, with an optional new image.
     */
    @JvmStatic
    fun updateBusinessProfile(
            context: Context,
            petId: Int,
            fileUri: Uri?,
            name: String?,
            username: String?,
            description: String?,
            url: String?,
            email: String?,
            phoneNumber: String?,
            success: (Response<ProfileResponse>) -> Unit,
            failure: (Throwable) -> Unit
    ) {
        // Multipart, because an image part may be included.
        val service = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)

        var filePart: MultipartBody.Part? = null
        //Attaching the image file, if any
        if (fileUri != null) {
            // As elsewhere, the file comes from the Uri's path.
            val file = File(fileUri.path)
            val requestBody = RequestBody.create(MediaType.parse("image"), file)
            filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        }

        // Positional parts: petId, the file, then six optional text parts.
        service.updateBusinessProfile(
                petId,
                filePart,
                name?.let { RequestBody.create(MultipartBody.FORM, it) },
                username?.let { RequestBody.create(MultipartBody.FORM, it) },
                description?.let { RequestBody.create(MultipartBody.FORM, it) },
                url?.let { RequestBody.create(MultipartBody.FORM, it) },
                email?.let { RequestBody.create(MultipartBody.FORM, it) },
                phoneNumber?.let { RequestBody.create(MultipartBody.FORM, it) }
        ).enqueue({
            if (it.isSuccessful) {
                // Stores the updated pet as current before success runs.
                it.body()?.profile?.let { profile -> UserUtils.saveCurrentPet(context, profile.pet) }

                success(it)
            } else {
                // Error body parsed into its message, or the generic text when parsing fails.
                it.errorBody()?.let {
                    try {
                        val jsonObject = JSONObject(it.string())
                        val jsonToStr = jsonObject.getString("error")
                        val requestErrorObj = JSONObject(jsonToStr)

                        failure(Exception(requestErrorObj.getString("message")))
                    } catch (e: Exception) {
                        failure(Exception(context.getString(R.string.error_unexpected)))
                    } finally {
                        it.close()
                    }
                }
            }
        }, { failure(it) })
    }

    /**
     * Blocking and paged. hideOwn and followingStatus are always sent, while a null searchTerm or
     * chatEnabled is passed as null.
     */
    @JvmStatic
    fun getMyFollowing(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?, hideOwn: Boolean, followingStatus: String, searchTerm: String?, chatEnabled: Boolean?): Response<FollowersResponse> =
        ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
            .getMyFollowing(petId, offset, limit, pagination?.timeline, hideOwn, followingStatus, searchTerm, chatEnabled).execute()

    /**
     * Blocking and paged, with the same arguments as getFollowRequests.
     */
    @JvmStatic
    fun getMyFollowers(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<FollowersResponse> =
        ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
            .getMyFollowers(petId, offset, limit, pagination?.timeline).execute()

    /**
     * Blocking and paged, with an optional search term. It returns ChatFriendsResponse.
     */
    @JvmStatic
    fun getChatFriends(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?, searchTerm: String?): Response<ChatFriendsResponse> =
            ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
                    .getChatFriends(petId, offset, limit, pagination?.timeline, searchTerm).execute()


    /**
     * Fire-and-forget: nothing is returned and no callback is given. The only visible effect is
     * the change to the locally cached current pet.
     */
    @JvmStatic
    fun updatePetPrivacy(context: Context, petId: Int, isPetPrivate: Boolean) {
        val service = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)

        // The failure handler is empty and any unsuccessful status is not handled, so in both
        // cases the cached pet is left as it was.
        service.updatePetPrivacy(petId, PrivacyRequest(isPetPrivate)).enqueue({
            if (it.isSuccessful) {
                // The local update happens only when the response has a body with a non-null
                // profile.
                it.body()?.let { body ->
                    if (body.profile != null) {
                        //Refresh pet
                        val currentPet = UserUtils.getCurrentPet(context)

                        // Updates whichever pet is cached as current, without comparing its id to
                        // petId. It writes the requested value, not a value read from the
                        // response.
                        currentPet?.let { pet ->
                            pet.isPetPrivate = isPetPrivate

                            // Writes the changed pet back so that later UserUtils.getCurrentPet
                            // calls see the new privacy flag.
                            UserUtils.saveCurrentPet(context, pet)
                        }
                    }
                }
            }
        }, {

        })
    }
}
