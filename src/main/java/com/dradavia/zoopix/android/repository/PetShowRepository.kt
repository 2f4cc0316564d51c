/*
 * Wraps each pet show server call in a blocking method. Every function builds an endpoint proxy
 * from ServiceGenerator, calls one PetShowEndpoint method with its arguments, and runs it with
 * Retrofit's execute(), returning the raw Response. No state is kept between calls, so a new
 * service object is created per request and calls may come in any order. execute() blocks until
 * the server answers and throws IOException on transport failure, so callers must run these
 * methods off the main thread. HTTP error statuses come back as a Response rather than an
 * exception, so callers must check isSuccessful. Paged lists take an offset, a page size and an
 * optional Pagination whose timeline is forwarded.
 */
package com.dradavia.zoopix.android.repository

import android.content.Context
import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.Pagination
import com.dradavia.zoopix.android.model.PetShowResult
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.PetShowEndpoint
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
import java.io.IOException
import retrofit2.Response

object PetShowRepository {
    @JvmStatic
    fun getAwards(context: Context, petId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<AwardsResponse> {
        // offset defaults to 0 but sits before the required limit, so Kotlin callers who want the
        // default must pass limit by name; for example getAwards(ctx, 7, limit = 20, pagination =
        // null) sends pet 7, offset 0, limit 20 and a null timeline.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getAwards(petId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getResults(context: Context, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PetShowResultsResponse>? {
        // When pagination is null the safe call yields null for the timeline argument; a non-null
        // Pagination contributes its timeline value after offset and limit.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getResults(offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getStatus(context: Context): Response<PetshowStatusResponse>? {
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getStatus()
            .execute()
    }

    @JvmStatic
    fun getFeed(context: Context, filter: String?, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PostsResponse>? {
        // filter is forwarded unchanged, null included, ahead of the paging arguments.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getFeed(filter, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getCurrentStandings(context: Context): Response<CurrentStandingsResponse>? {
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getCurrentStandings()
            .execute()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun vote(context: Context, postId: Int, vote: Int): Response<VoteResponse> {
        // Unlike the read calls, voting goes through createMultipartService and wraps the vote
        // value in a VoteRequest body; @Throws exposes the IOException from execute() as a checked
        // exception to Java callers.
        return ServiceGenerator.createMultipartService(context, PetShowEndpoint::class.java)
            .votePost(postId, VoteRequest(vote))
            .execute()
    }

    @JvmStatic
    fun deletePost(context: Context, postId: Int): Response<Unit> {
        // Also uses the multipart service; with a Unit body, only the Response status tells
        // whether the delete succeeded.
        return ServiceGenerator.createMultipartService(context, PetShowEndpoint::class.java)
            .deletePetShowPost(postId)
            .execute()
    }

    @JvmStatic
    fun getHistory(context: Context, petShowId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<PostsResponse>? {
        // Pages through the posts of one past show identified by petShowId, returning the same
        // PostsResponse type as getFeed.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getHistory(petShowId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getPetshowFromHistory(context: Context, petShowId: Int): Response<PetShowResponse>? {
        // Fetches a single show by the same kind of petShowId that getHistory pages through.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getPetshowFromHistory(petShowId)
            .execute()
    }

    @JvmStatic
    fun getPost(context: Context, postId: Int): Response<PostResponse> {
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getPost(postId)
            .execute()
    }

    @JvmStatic
    fun getPostComments(context: Context, postId: Int, commentId: Int?, offset: Int = 0, limit: Int, pagination: Pagination?): Response<CommentsResponse> {
        // commentId is nullable and forwarded as is, so the request can be made with or without a
        // comment id alongside the usual paging arguments.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getPostComments(postId, commentId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun lickComment(context: Context, postId: Int, commentId: Int): Response<Unit> {
        // Builds a plain service, not the multipart one, since no request body is sent; only the
        // two ids go to the endpoint.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .lickComment(postId, commentId)
            .execute()
    }

    @JvmStatic
    fun unlickComment(context: Context, postId: Int, commentId: Int): Response<Unit> {
        // Maps the unlick action onto the endpoint's dislikeComment method, using the same post
        // and comment ids that lickComment takes.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .dislikeComment(postId, commentId)
            .execute()
    }

    @JvmStatic
    fun comment(context: Context, postId: Int, comment: String): Response<CommentResponse> {
        // The text is wrapped in a CommentRequest and sent over the multipart service, like vote
        // and deletePost.
        return ServiceGenerator.createMultipartService(context, PetShowEndpoint::class.java)
            .comment(postId, CommentRequest(comment))
            .execute()
    }

    @JvmStatic
    fun getCommentLicks(context: Context, postId: Int, commentId: Int, offset: Int = 0, limit: Int, pagination: Pagination?): Response<LickersResponse> {
        // Pages through the lickers of one comment, so both the post id and the comment id are
        // required besides offset, limit and timeline.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getCommentLicks(postId, commentId, offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun deleteMyComment(context: Context, postId: Int, commentId: Int): Response<Unit> {
        // Takes the same ids as deleteComment below but calls a separate endpoint method,
        // deleteMyComment.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .deleteMyComment(postId, commentId)
            .execute()
    }

    @JvmStatic
    fun deleteComment(context: Context, postId: Int, commentId: Int): Response<Unit> {
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .deleteComment(postId, commentId)
            .execute()
    }

    @JvmStatic
    fun getMostAwarded(context: Context, offset: Int = 0, limit: Int, pagination: Pagination?): Response<MostAwardedResponse> {
        // Same paging pattern as getAwards but with no pet id, so the list is not narrowed to one
        // pet.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getMostAwarded(offset, limit, pagination?.timeline)
            .execute()
    }

    @JvmStatic
    fun getNewestAward(context: Context): Response<DataResponse<List<Award>>>? {
        // Unlike the paged lists, this call and getRecentWinners take only the context and return
        // their items inside DataResponse, here a List<Award>.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getNewestAward()
            .execute()
    }

    @JvmStatic
    fun getRecentWinners(context: Context): Response<DataResponse<List<PetShowResult>>>? {
        // Returns a List<PetShowResult> wrapped in DataResponse, with no paging arguments.
        return ServiceGenerator.createService(context, PetShowEndpoint::class.java)
            .getRecentWinners()
            .execute()
    }
}
