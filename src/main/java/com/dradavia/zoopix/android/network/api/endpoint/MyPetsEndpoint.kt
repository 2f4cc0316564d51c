/*
 * Declares, as a Retrofit service interface, the HTTP calls for the signed-in user's pet and
 * business profiles. It covers listing them, following, finding friends, follow requests, creating
 * and editing profiles, privacy, deletion and switching the current pet. Each method only builds a
 * Call, and nothing goes over the network until the caller runs execute or enqueue on it. The
 * configured converter turns each reply into the named response type, and the relative paths
 * resolve against the base URL of the Retrofit instance. Most per-pet calls put the pet id in the
 * {petId} path segment, and the paged lists share an offset, limit and time_line query trio.
 */
package com.dradavia.zoopix.android.network.api.endpoint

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

import kotlin.Unit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit implements this interface at runtime from the annotations, so a method's path, verb and
 * parameter annotations are its whole definition.
 */
interface MyPetsEndpoint {

    @GET("users/me/pets")
    fun getMyPets(): Call<PetsResponse>

    /**
     * offset and limit are always sent, while a null timeline is left out of the URL by Retrofit.
     */
    @GET("users/me/pets/{petId}/followers")
    fun getMyFollowers(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<FollowersResponse>

    /**
     * Hits the same following path as getMyFollowing but sends only the paging parameters. It
     * reads the reply as PetsResponse, while getMyFollowing reads that path as FollowersResponse.
     */
    @GET("users/me/pets/{petId}/following")
    fun getFollowings(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PetsResponse>

    /**
     * hideOwn is always sent as true or false, and status is always sent once under status[].
     * searchTerm and chatEnabled are dropped from the URL when null, and chatEnabled defaults to
     * null, so callers that omit it send no chat_status[] at all.
     */
    @GET("users/me/pets/{petId}/following")
    fun getMyFollowing(
        @Path("petId") petId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeline: String?,
        @Query("hide_own") hideOwn: Boolean,
        @Query("status[]") status: String,
        @Query("search_term") searchTerm: String?,
        @Query("chat_status[]") chatEnabled: Boolean? = null
    ): Call<FollowersResponse>

    @GET("users/me/pets/{petId}/find-friends")
    fun getFindFriends(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<FindFriendsPetsResponse>

    /**
     * The email and facebook contact lookups share the find-friends paging parameters, differ only
     * in the last path segment and return PetsResponse rather than FindFriendsPetsResponse.
     */
    @GET("users/me/pets/{petId}/find-contacts/email")
    fun getFindEmailFriends(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PetsResponse>

    @GET("users/me/pets/{petId}/find-contacts/facebook")
    fun getFindFacebookFriends(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PetsResponse>

    /**
     * Both ids go into the path, and unFollowPet below uses the identical path with DELETE instead
     * of POST.
     */
    @POST("users/me/pets/{petId}/following/{petToFollowId}")
    fun followPet(@Path("petId") petId: Int, @Path("petToFollowId") petToFollowId: Int): Call<FollowingResponse>

    @DELETE("users/me/pets/{petId}/following/{petToFollowId}")
    fun unFollowPet(@Path("petId") petId: Int, @Path("petToFollowId") petToFollowId: Int): Call<FollowingResponse>

    /**
     * The file part has no name in its annotation, so it must carry its own name and headers, and
     * Retrofit skips it when null. The five named text parts are non-null and always sent.
     * saveBusinessProfile posts to this same path with a different set of parts.
     */
    @Multipart
    @POST("users/me/pets")
    fun savePetProfile(
        @Part file: MultipartBody.Part?,
        @Part("name") name: RequestBody,
        @Part("username") username: RequestBody,
        @Part("species") species: RequestBody,
        @Part("breed") breed: RequestBody,
        @Part("isPetRescued") isPetRescued: RequestBody
    ): Call<ProfileResponse>

    /**
     * name, username and businessType are required. The avatar and the six business detail parts
     * are nullable and are left out of the multipart body when null.
     */
    @Multipart
    @POST("users/me/pets")
    fun saveBusinessProfile(
        @Part avatar: MultipartBody.Part?,
        @Part("name") name: RequestBody,
        @Part("username") username: RequestBody,
        @Part("businessType") type: RequestBody,
        @Part("businessDescription") description: RequestBody?,
        @Part("businessURL") url: RequestBody?,
        @Part("businessEmail") email: RequestBody?,
        @Part("businessPhoneNumber") phone: RequestBody?,
        @Part("businessFounded") founded: RequestBody?,
        @Part("businessServices") services: RequestBody?
    ): Call<ProfileResponse>

    /**
     * The reply is parsed as EmailConfirmationResponse, the same type MyUserEndpoint.deleteUser
     * uses.
     */
    @DELETE("users/me/pets/{petId}")
    fun deletePet(@Path("petId") petId: Int): Call<EmailConfirmationResponse>

    @GET("users/me/pets/{petId}/followers/requests")
    fun getFollowRequests(
        @Path("petId") petId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeline: String?
    ): Call<FollowersResponse>

    /**
     * Accept and reject both PUT with no body, take the request id in the path and reply with
     * FollowersResponse.
     */
    @PUT("users/me/pets/{petId}/followers/requests/{followRequestId}/accept")
    fun acceptFollowRequest(@Path("petId") petId: Int, @Path("followRequestId") followRequestId: Int): Call<FollowersResponse>

    @PUT("users/me/pets/{petId}/followers/requests/{followRequestId}/reject")
    fun rejectFollowRequest(@Path("petId") petId: Int, @Path("followRequestId") followRequestId: Int): Call<FollowersResponse>

    /**
     * Every part is nullable and Retrofit leaves out null parts, so a call sends only the fields
     * passed. At least one must be non-null, because OkHttp's MultipartBody builder refuses an
     * empty body. The Kotlin parameter petType fills the species part.
     */
    @Multipart
    @PUT("users/me/pets/{petId}")
    fun updatePetProfile(
            @Path("petId") petId: Int,
            @Part file: MultipartBody.Part?,
            @Part("name") name: RequestBody?,
            @Part("username") username: RequestBody?,
            @Part("isPetRescued") isPetRescued: RequestBody?,
            @Part("bio") bio: RequestBody?,
            @Part("breed") breed: RequestBody?,
            @Part("species") petType: RequestBody?,
            @Part("gender") gender: RequestBody?,
            @Part("showPetMemorial") showPetMemorial: RequestBody?,
            @Part("birthDate") birthDate: RequestBody?,
            @Part("deceasedDate") deceasedDate: RequestBody?
    ): Call<ProfileResponse>

    /**
     * Shares the pet path with updatePetProfile, updateBusinessAbout, saveProfileAvatar,
     * updatePetAbout and updatePetPrivacy; they differ only in which fields they carry.
     */
    @Multipart
    @PUT("users/me/pets/{petId}")
    fun updateBusinessProfile(
            @Path("petId") petId: Int,
            @Part file: MultipartBody.Part?,
            @Part("name") name: RequestBody?,
            @Part("username") username: RequestBody?,
            @Part("businessDescription") description: RequestBody?,
            @Part("businessURL") url: RequestBody?,
            @Part("businessEmail") email: RequestBody?,
            @Part("businessPhoneNumber") phone: RequestBody?
    ): Call<ProfileResponse>

    /**
     * Has no file part yet is still multipart, so each non-null field goes as its own text part.
     */
    @Multipart
    @PUT("users/me/pets/{petId}")
    fun updateBusinessAbout(
            @Path("petId") petId: Int,
            @Part("businessAbout") businessAbout: RequestBody?,
            @Part("businessServices") businessServices: RequestBody?,
            @Part("businessType") businessType: RequestBody?,
            @Part("businessFounded") businessFounded: RequestBody?,
            @Part("businessPresident") businessPresident: RequestBody?,
            @Part("businessFounder") businessFounder: RequestBody?,
            @Part("businessCoFounders") businessCoFounders: RequestBody?,
            @Part("businessHistory") businessHistory: RequestBody?,
            @Part("businessMission") businessMission: RequestBody?,
            @Part("businessPartners") businessPartners: RequestBody?
    ): Call<ProfileResponse>

    /**
     * Uses {profileId} instead of {petId} but resolves to the same users/me/pets path. With a null
     * file there are no parts, so the file must be supplied.
     */
    @Multipart
    @PUT("users/me/pets/{profileId}")
    fun saveProfileAvatar(@Path("profileId") profileId: Int, @Part file: MultipartBody.Part?): Call<ProfileResponse>

    /**
     * Same partial-update pattern with seventeen nullable text fields. The Kotlin names girlfriend
     * and boyfriend map to the parts girlFriend and boyFriend.
     */
    @Multipart
    @PUT("users/me/pets/{petId}")
    fun updatePetAbout(
        @Path("petId") petId: Int,
        @Part("website") website: RequestBody?,
        @Part("birthPlace") birthPlace: RequestBody?,
        @Part("hometown") hometown: RequestBody?,
        @Part("mom") mom: RequestBody?,
        @Part("dad") dad: RequestBody?,
        @Part("siblings") siblings: RequestBody?,
        @Part("cousins") cousins: RequestBody?,
        @Part("significantOthers") significantOthers: RequestBody?,
        @Part("girlFriend") girlfriend: RequestBody?,
        @Part("boyFriend") boyfriend: RequestBody?,
        @Part("bestFriend") bestFriend: RequestBody?,
        @Part("friends") friends: RequestBody?,
        @Part("favoritePlace") favoritePlace: RequestBody?,
        @Part("favoriteActivity") favoriteActivity: RequestBody?,
        @Part("favoriteTreat") favoriteTreat: RequestBody?,
        @Part("favoriteToy") favoriteToy: RequestBody?,
        @Part("favoriteFood") favoriteFood: RequestBody?
    ): Call<ProfileResponse>

    /**
     * Unlike the other PUTs to this path it is not multipart: the converter serializes the
     * PrivacyRequest as the whole body.
     */
    @PUT("users/me/pets/{petId}")
    fun updatePetPrivacy(@Path("petId") petId: Int, @Body isPetPrivate: PrivacyRequest): Call<ProfileResponse>

    /**
     * The Unit type argument means callers learn only success or failure, and no model is parsed
     * from the reply.
     */
    @PUT("users/me/currentpet")
    fun switchPet(@Body petId: SwitchPetRequest): Call<Unit>

    /**
     * searchTerm, like timeline, is omitted from the query when null.
     */
    @GET("users/me/pets/{petId}/chat-friends")
    fun getChatFriends(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?, @Query("search_term") searchTerm: String?): Call<ChatFriendsResponse>

    /**
     * Not tied to a user or pet, since the path has no users/me prefix.
     */
    @GET("business-types")
    fun getBusinessTypeFlags(): Call<BusinessTypeFlagsResponse>

    @GET("users/me/pets/{petId}/profile")
    fun getProfile(@Path("petId") petId: Int): Call<ProfileResponse>
}
