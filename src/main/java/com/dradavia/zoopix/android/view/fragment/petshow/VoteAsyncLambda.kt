/*
 * Runs on Anko's background thread once the debounced vote fires. Its parent chain leads from
 * DelayedVoteTask to the rating listener (post, context, screen width), then to that listener's
 * observer and the observer's parent, whose view and view model are touched inside uiThread
 * blocks. A refused vote's error body holds an "error" string that is itself JSON with a name and
 * a message, and the name picks the branch.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.VoteResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.dialog.EmailNotVerifiedDialog
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import retrofit2.Response

/**
 * Background half of a vote. It locks the rating bar, sends the vote, then updates the post, or
 * rolls it back when the vote is refused.
 */
internal class VoteAsyncLambda(val parent: DelayedVoteTask) : Function1<AnkoAsyncContext<DelayedVoteTask>, Unit> {
    /**
     * Each local class is a uiThread block, which Anko runs on the main thread only while the
     * weakly held DelayedVoteTask still exists.
     */
    override fun invoke(context: AnkoAsyncContext<DelayedVoteTask>) {

        class RefreshVoteUi : Function1<DelayedVoteTask, Unit> {
            override fun invoke(asyncContext: DelayedVoteTask) {
                // The own-vote label shows only on screens wider than the min_device_screen_width
                // integer: if that integer were 360, a width of 400 would show it and a width of
                // 360 would not.
                if (parent.parent.screenWidth >
                    parent.parent.context.resources.getInteger(R.integer.min_device_screen_width)
                ) {
                    parent.parent.parent.parent.requireView().findViewById<TextView>(R.id.txt_your_vote)
                        ?.visible()
                }
                // Making the bar an indicator stops further user input while the vote is sent.
                parent.parent.parent.parent.requireView().findViewById<RatingBar>(R.id.rating_bar)?.setIsIndicator(true)
            }
        }

        context.uiThread(RefreshVoteUi())
        // Blocking call on this background thread; the stars sent are the ceiled rating as an Int,
        // e.g. 4.0 becomes 4.
        val response = PetShowRepository.vote(
            parent.parent.context,
            parent.parent.post.id, parent.ceilRate.toInt()
        )
        if (response.isSuccessful) {
            // If the body or its data is null, nothing changes; otherwise the server's rate and
            // count replace the local ones, and yourVote records the stars sent.
            class ShowVotedUi(val response: Response<*>) : Function1<DelayedVoteTask, Unit> {
                override fun invoke(asyncContext: DelayedVoteTask) {
                    (response.body() as VoteResponse?)?.data?.let { data ->
                        this@VoteAsyncLambda.parent.parent.post.rate = data.rate
                        this@VoteAsyncLambda.parent.parent.post.votes = data.votes
                        this@VoteAsyncLambda.parent.parent.post.yourVote =
                            this@VoteAsyncLambda.parent.ceilRate.toInt()
                        this@VoteAsyncLambda.parent.parent.parent.parent.requireView()
                            .findViewById<TextView>(R.id.txt_overall_rating)?.visible()
                        this@VoteAsyncLambda.parent.parent.parent.parent.requireView()
                            .findViewById<ProgressBar>(R.id.bar_overall_rating)?.visible()
                        // Posting the post lets the view model's observers redraw from the
                        // server's figures.
                        this@VoteAsyncLambda.parent.parent.parent.parent.postDetailViewModel.postLiveData.postValue(
                            this@VoteAsyncLambda.parent.parent.post
                        )
                    }
                }

            }

            context.uiThread(ShowVotedUi(response))
            // The rating is tracked only when the stored pet show status has a current show id.
            val status = UserUtils.getPetShowStatus(parent.parent.context)
            status?.current?.id?.let { petShowId ->
                AnalyticsUtils.trackRatingForPetshow(
                    parent.ceilRate.toInt(), parent.parent.post.id,
                    petShowId
                )
            }
        } else {
            // The "error" field is parsed again as JSON holding name and message. A body in
            // another shape throws JSONException, which DelayedVoteTask's handler takes.
            response.errorBody()?.let {
                val errorJson = JSONObject(it.string()).getString("error")
                val error = JSONObject(errorJson)
                val errorName = error.getString("name")
                // These branches change the post's fields on this background thread, before
                // queueing their UI step.
                if (errorName == parent.parent.context.getString(R.string.error_email_not_verified)) {
                    // Rolls the vote back: one fewer in the count and no own vote.
                    parent.parent.post.votes--
                    parent.parent.post.yourVote = null

                    class ShowVerifyEmailUi(val asyncContext: AnkoAsyncContext<DelayedVoteTask>) : Function1<DelayedVoteTask, Unit> {
                        override fun invoke(asyncContext: DelayedVoteTask) {
                            // Skipped when no fragment manager is present; otherwise the
                            // rolled-back post is posted again and EmailNotVerifiedDialog opens
                            // with "from" set to "PetShow".
                            parent.parent.parent.parent.fragmentManager?.let { fragmentManager ->
                                parent.parent.parent.parent.postDetailViewModel.postLiveData.postValue(
                                    parent.parent.post
                                )
                                val dialog = EmailNotVerifiedDialog()
                                val args = Bundle()
                                args.putString("from", "PetShow")
                                dialog.arguments = args
                                dialog.show(fragmentManager, "verify email")
                            }
                        }

                    }

                    context.uiThread(ShowVerifyEmailUi(context))
                }
                else if (errorName == parent.parent.context.getString(R.string.error_device_already_voted)) {
                    parent.parent.post.votes--
                    parent.parent.post.yourVote = null
                    val message = error.getString("message")
                    context.uiThread(ShowVoteErrorDialogLambda(message, this, context))
                } else {
                    // Any other refusal, such as a closed show, is rolled back and its message
                    // shown.
                    parent.parent.post.yourVote = null
                    // Unlike the two branches above, this one leaves the vote count unchanged.
                    context.uiThread(ShowVoteErrorDialogLambda(error.getString("message"), this, context))
                }
            }
        }

    }
}
