/*
 * Wraps the search endpoint in static calls for paged searches, search histories and category and
 * hashtag listings. Each call gets a new SearchEndpoint from ServiceGenerator.createService with
 * the passed context and forwards its arguments unchanged. An optional Pagination is reduced to
 * its timeline value, which is null when no Pagination is given. The fetch methods run the request
 * with execute(), so they block the calling thread and return the Retrofit Response for the caller
 * to inspect. The three clear methods instead queue the request and report the outcome with a
 * short toast; no state is kept between calls.
 */
package com.dradavia.zoopix.android.repository

import android.app.Application
import android.content.Context
import android.widget.Toast

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.SearchEndpoint
import com.dradavia.zoopix.android.network.api.response.CategoriesResponse
import com.dradavia.zoopix.android.network.api.response.HashtagsResponse
import com.dradavia.zoopix.android.network.api.response.PetsResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse

import retrofit2.Response

@Suppress("unused")
object SearchRepository {

    /**
     * Searches posts by term. Offset and limit are nullable here, unlike in the pet and hashtag
     * searches, so a caller may pass null for them. execute() runs on the calling thread, so this
     * must be called off the Android main thread, where network access throws.
     */
    @JvmStatic
    fun searchPosts(
            context: Context,
            searchTerm: String?,
            offset: Int?,
            limit : Int?,
            pagination: Pagination?
    ): Response<PostsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchPosts(searchTerm, offset, limit, pagination?.timeline).execute()
    }

    /**
     * The pet search takes an Application rather than any Context, and needs a non-null term,
     * offset and limit. The Application is handed straight to createService as a Context.
     */
    @JvmStatic
    fun searchPets(
            context: Application,
            searchTerm: String,
            offset: Int,
            limit: Int,
            pagination: Pagination?
    ): Response<PetsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchPets(searchTerm, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Has the same shape as searchPets, but the result comes back in a HashtagsResponse.
     */
    @JvmStatic
    fun searchHashtags(
            context: Application,
            searchTerm: String,
            offset: Int,
            limit: Int,
            pagination: Pagination?
    ): Response<HashtagsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchHashtags(searchTerm, offset, limit, pagination?.timeline).execute()
    }

    /**
     * The history fetch takes no search term; only the paging values and the timeline are sent.
     */
    @JvmStatic
    fun searchPostsHistory(
            context: Context,
            offset: Int?,
            limit: Int?,
            pagination: Pagination?
    ): Response<PostsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchPostsHistory(offset, limit, pagination?.timeline).execute()
    }

    /**
     * Clears the post search history asynchronously and returns at once. The first callback gets
     * the response: on a successful status it runs onSuccess and then shows the success toast. On
     * an error status it shows the failure toast, and so does the second callback, whose argument
     * is ignored; in both of those cases onSuccess is never called.
     */
    @JvmStatic
    fun clearPostsHistory(context: Context, onSuccess: (() -> Unit)? = null) {
        val endpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        endpoint.clearPostsHistory().enqueue({ response ->
            if (response.isSuccessful) {
                // onSuccess is invoked before the success toast is shown.
                onSuccess?.invoke()
                Toast
                        .makeText(context, R.string.toast_clear_search_history_success, Toast.LENGTH_SHORT)
                        .show()
            } else {
                Toast
                        .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                        .show()
            }
        }, { _ ->
            Toast
                    .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                    .show()
        })
    }

    /**
     * Searches pets by username instead of by general term, with the same paging arguments as
     * searchPets.
     */
    @JvmStatic
    fun searchPetsByUsername(
            context: Application,
            searchTerm: String,
            offset: Int,
            limit: Int,
            pagination: Pagination?
    ): Response<PetsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchPetsByUsername(searchTerm, offset, limit, pagination?.timeline).execute()
    }

    /**
     * Fetches the pet search history, paged like searchPostsHistory but with non-null offset and
     * limit.
     */
    @JvmStatic
    fun searchPetsHistory(
            context: Application,
            offset: Int,
            limit: Int,
            pagination: Pagination?
    ): Response<PetsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchPetsHistory(offset, limit, pagination?.timeline).execute()
    }

    /**
     * Follows the same flow as clearPostsHistory against the pet history endpoint and uses the
     * same success and failure messages.
     */
    @JvmStatic
    fun clearPetsHistory(context: Context, onSuccess: (() -> Unit)? = null) {
        val endpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        endpoint.clearPetsHistory().enqueue({ response ->
            if (response.isSuccessful) {
                onSuccess?.invoke()
                Toast
                        .makeText(context, R.string.toast_clear_search_history_success, Toast.LENGTH_SHORT)
                        .show()
            } else {
                Toast
                        .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                        .show()
            }
        }, { _ ->
            Toast
                    .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                    .show()
        })
    }

    /**
     * Fetches the hashtag search history, returned as a HashtagsResponse.
     */
    @JvmStatic
    fun searchHashtagsHistory(
            context: Application,
            offset: Int,
            limit: Int,
            pagination: Pagination?
    ): Response<HashtagsResponse>? {
        val searchEndPoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndPoint.searchHashtagsHistory(offset, limit, pagination?.timeline).execute()
    }

    /**
     * Follows the same flow as clearPostsHistory against the hashtag history endpoint.
     */
    @JvmStatic
    fun clearHashtagsHistory(context: Context, onSuccess: (() -> Unit)? = null) {
        val endpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        endpoint.clearHashtagsHistory().enqueue({ response ->
            if (response.isSuccessful) {
                onSuccess?.invoke()
                Toast
                        .makeText(context, R.string.toast_clear_search_history_success, Toast.LENGTH_SHORT)
                        .show()
            } else {
                Toast
                        .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                        .show()
            }
        }, { _ ->
            Toast
                    .makeText(context, R.string.toast_clear_search_history_failure, Toast.LENGTH_SHORT)
                    .show()
        })
    }

    /**
     * Fetches posts in a named category; offset and limit may be null, as in searchPosts.
     */
    @JvmStatic
    fun searchByCategory(
            context: Context,
            category: String,
            offset: Int?,
            limit: Int?,
            pagination: Pagination?
    ): Response<PostsResponse>? {
        val searchEndpoint :SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndpoint.searchByCategory(category, offset, limit, pagination?.timeline).execute()
    }

    @JvmStatic
    fun searchByHashtag(
            context: Context,
            hashtag: String,
            offset: Int?,
            limit: Int?,
            source: String? = null,
            pagination: Pagination?
    ): Response<PostsResponse>? {
        val searchEndpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndpoint.searchByHashtag(hashtag, offset, limit, source, pagination?.timeline).execute()
    }

    /**
     * Fetches the category list in one request, with no paging arguments.
     */
    @JvmStatic
    fun getSearchCategories(context: Context): Response<CategoriesResponse>? {
        val searchEndpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndpoint.getSearchCategories().execute()
    }

    @JvmStatic
    fun getZootivities(context: Context): Response<CategoriesResponse>? {
        val searchEndpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        // The reply shares the CategoriesResponse type with getSearchCategories.
        return searchEndpoint.getZootivities().execute()
    }

    /**
     * sortBy has a default, but offset, limit and pagination after it do not, so sortBy can be
     * left out only with named arguments. The endpoint receives the values in declaration order,
     * parent category first.
     */
    @JvmStatic
    fun getSubcategoryPosts(
            context: Context,
            parentCategory: String,
            subcategory: String,
            sortBy: String? = null,
            offset: Int?,
            limit: Int?,
            pagination: Pagination?
    ): Response<PostsResponse>? {
        val searchEndpoint: SearchEndpoint = ServiceGenerator.createService(context, SearchEndpoint::class.java)
        return searchEndpoint.searchSubcategoryPosts(
                parentCategory,
                subcategory,
                sortBy,
                offset,
                limit,
                pagination?.timeline
        ).execute()
    }
}
