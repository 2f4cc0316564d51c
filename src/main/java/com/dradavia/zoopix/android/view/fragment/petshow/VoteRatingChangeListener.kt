/*
 * Rating bar listener that rounds every rating up to whole stars and debounces user changes into
 * one DelayedVoteTask, on a Timer held in a shared Ref.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.HapticFeedbackConstants
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import java.util.Timer
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

internal class VoteRatingChangeListener(
    val timer: Ref.ObjectRef<Timer>, val screenWidth: Int,
    val context: AppCompatActivity, val post: Post,
    val parent: PostDetailObserver
) :
    RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        val ceilRate = ceil(rating.toDouble())
        // Setting the ceiled value back fires this listener again with fromUser false, which only
        // redraws and schedules nothing; e.g. 2.5 shows as 3.
        parent.parent.requireView().findViewById<RatingBar>(R.id.rating_bar)
            ?.setRating(ceilRate.toFloat())
        if (fromUser) {
            ratingBar?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            // The vote is sent only after the rating has stayed unchanged for 2 seconds
            timer.element.cancel()
            // A cancelled Timer accepts no new tasks, so each change needs a fresh one.
            timer.element = Timer()
            timer.element.schedule(DelayedVoteTask(this, ceilRate), 2000)
        }
    }

}
