/*
 * Declares the Retrofit calls for pet shows: status, awards, results, standings, the show feed,
 * single posts, comments and comment likes. It also covers show history, deletions, voting, and
 * the newest award and recent winners. Only deleteComment has a me segment in its path, so the
 * other calls name the pet, post, comment or show directly. Lists page with offset and limit plus
 * an optional time_line that Retrofit drops when null, and each Call runs only once executed or
 * enqueued.
 */
package com.dradavia.zoopix.android.network.api.endpoint

import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.PetShowResult
import com.dradavia.zoopix.android.network.api.request.CommentRequest
import com.dradavia.zoopix.android.network.api.request.VoteRequest
import com.dradavia.zoopix.android.network.api.response.AwardsResponse
import com.dradavia.zoopix.android.network.api.response.CommentResponse
import com.dradavia.zoopix.android.network.api.response.CommentsResponse
import com.dradavia.zoopix.android.network.api.response.CurrentStandingsResponse
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.LickersResponse
import com.dradavia.zoopix.android.network.api.response.MostAwardedResponse
import com.dradavia.zoopix.android.network.api.response.PetShowResponse
import com.dradavia.zoopix.android.network.api.response.PetShowResultsResponse
import com.dradavia.zoopix.android.network.api.response.PetshowStatusResponse
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.network.api.response.PostsResponse
import com.dradavia.zoopix.android.network.api.response.VoteResponse

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PetShowEndpoint {

    @GET("petshows/status")
    fun getStatus(): Call<PetshowStatusResponse>

    @GET("petshows/awards/pets/{petId}")
    fun getAwards(@Path("petId") petId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<AwardsResponse>

    @GET("petshows/results")
    fun getResults(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PetShowResultsResponse>

    @GET("petshows/results/current_standings")
    fun getCurrentStandings(): Call<CurrentStandingsResponse>

    @GET("petshows/top-awards")
    fun getMostAwarded(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<MostAwardedResponse>

    /**
     * aggregation is optional and left out of the query when null, and the other three parameters
     * page the feed.
     */
    @GET("petshows/feed")
    fun getFeed(@Query("aggregation") aggregation: String?, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PostsResponse>

    @GET("petshows/posts/{postId}")
    fun getPost(@Path("postId") postId: Int): Call<PostResponse>

    /**
     * commentId is sent as petshow_comment_id only when non-null, so passing null requests the
     * list without that parameter.
     */
    @GET("petshows/posts/{postId}/comments")
    fun getPostComments(
        @Path("postId") postId: Int,
        @Query("petshow_comment_id") commentId: Int?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("time_line") timeline: String?
    ): Call<CommentsResponse>

    @POST("petshows/posts/{postId}/comments")
    fun comment(@Path("postId") postId: Int, @Body comment: CommentRequest): Call<CommentResponse>

    /**
     * lickComment and dislikeComment share one path and differ only in POST versus DELETE.
     * getCommentLicks reads the plural likes path.
     */
    @POST("petshows/posts/{postId}/comments/{commentId}/like")
    fun lickComment(@Path("postId") postId: Int, @Path("commentId") commentId: Int): Call<Unit>

    @DELETE("petshows/posts/{postId}/comments/{commentId}/like")
    fun dislikeComment(@Path("postId") postId: Int, @Path("commentId") commentId: Int): Call<Unit>

    @GET("petshows/posts/{postId}/comments/{commentId}/likes")
    fun getCommentLicks(@Path("postId") postId: Int, @Path("commentId") commentId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<LickersResponse>

    /**
     * Both history calls fill {petShowId} from a parameter named postId. getHistory pages the list
     * as PostsResponse, while getPetshowFromHistory hits the same path without paging and parses
     * it as PetShowResponse.
     */
    @GET("petshows/{petShowId}/posts")
    fun getHistory(@Path("petShowId") postId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("time_line") timeline: String?): Call<PostsResponse>

    @GET("petshows/{petShowId}/posts")
    fun getPetshowFromHistory(@Path("petShowId") postId: Int): Call<PetShowResponse>

    @DELETE("petshows/posts/{postId}")
    fun deletePetShowPost(@Path("postId") postId: Int): Call<Unit>

    /**
     * deleteComment goes through petshows/me/posts, while deleteMyComment uses petshows/posts with
     * the same two ids.
     */
    @DELETE("petshows/me/posts/{postId}/comments/{commentId}")
    fun deleteComment(@Path("postId") postId: Int, @Path("commentId") commentId: Int): Call<Unit>

    @DELETE("petshows/posts/{postId}/comments/{commentId}")
    fun deleteMyComment(@Path("postId") postId: Int, @Path("commentId") commentId: Int): Call<Unit>

    /**
     * The vote goes out as a VoteRequest body and the result comes back as VoteResponse.
     */
    @POST("petshows/posts/{postId}/votePost")
    fun votePost(@Path("postId") postId: Int, @Body vote: VoteRequest): Call<VoteResponse>
    
    /**
     * These two wrap their payload in the generic DataResponse. Retrofit passes the full
     * parameterized type, with List<Award> or List<PetShowResult> inside, to the converter.
     */
    @GET("petshows/newest-award")
    fun getNewestAward(): Call<DataResponse<List<Award>>>

    @GET("petshows/recent-winners")
    fun getRecentWinners(): Call<DataResponse<List<PetShowResult>>>
}
