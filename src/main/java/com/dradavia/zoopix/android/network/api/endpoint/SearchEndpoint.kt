/*
 * Declares Retrofit search requests under users/me. They cover free-text and username searches
 * over pets, posts and hashtags, post listings by category and hashtag, search history for each
 * kind with a matching DELETE to clear it, and the category and zootivity lists. Many paging
 * parameters are nullable Int?, and Retrofit omits any null query value, so passing null leaves
 * paging to the server. The pet and hashtag history reads require offset and limit.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.network.api.response.CategoriesResponse
import com.dradavia.zoopix.android.network.api.response.HashtagsResponse
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SearchEndpoint {
    @GET("users/me/search/pets")
    fun searchPets(
        @Query("search_term") searchTerm: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PetsResponse>

    @GET("users/me/search/pets/history")
    fun searchPetsHistory(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<PetsResponse>

    @GET("users/me/search/posts/history")
    fun searchPostsHistory(
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>

    @GET("users/me/search/hashtags/history")
    fun searchHashtagsHistory(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeLine: String?
    ): Call<HashtagsResponse>

    /**
     * parentCategory is nullable, but Retrofit throws IllegalArgumentException for a null path
     * value when the call is created, so callers must supply one. This method shares its URL
     * template with searchByCategory and adds only the aggregation and sortBy queries.
     */
    @GET("users/me/search/posts/category/{parentCategory}")
    fun searchSubcategoryPosts(
        @Path("parentCategory") parentCategory: String?,
        @Query("aggregation") aggregation: String?,
        @Query("sortBy") sortBy: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>

    @GET("users/me/search/pets/username")
    fun searchPetsByUsername(
        @Query("search_term") searchTerm: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PetsResponse>

    /**
     * The clear calls return Call<Unit?>, so no response data is read; only the status matters.
     */
    @DELETE("users/me/search/pets/history")
    fun clearPetsHistory(): Call<Unit?>

    @GET("users/me/search/hashtags")
    fun searchHashtags(
        @Query("search_term") searchTerm: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<HashtagsResponse>

    @DELETE("users/me/search/hashtags/history")
    fun clearHashtagsHistory(): Call<Unit?>

    @GET("users/me/search/posts/category")
    fun getSearchCategories(): Call<CategoriesResponse>

    @GET("users/me/search/zootivities")
    fun getZootivities(): Call<CategoriesResponse>

    @DELETE("users/me/search/posts/history")
    fun clearPostsHistory(): Call<Unit?>

    /**
     * The category is percent-encoded as a single path segment, so "dog toys" becomes dog%20toys,
     * and a slash is encoded instead of starting a new segment.
     */
    @GET("users/me/search/posts/category/{categorySearchTerm}")
    fun searchByCategory(
        @Path("categorySearchTerm") category: String,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>

    /**
     * source comes before timeLine and has a default, so Kotlin callers that skip source must pass
     * timeLine by name.
     */
    @GET("users/me/search/posts/hashtag/{hashtag}")
    fun searchByHashtag(
        @Path("hashtag") hashtag: String,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("source") source: String? = null,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>

    @GET("users/me/search/posts")
    fun searchPosts(
        @Query("search_term") searchTerm: String?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("time_line") timeLine: String?
    ): Call<PostsResponse>
}
