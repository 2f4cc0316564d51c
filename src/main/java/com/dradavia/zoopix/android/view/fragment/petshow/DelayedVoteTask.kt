package com.dradavia.zoopix.android.view.fragment.petshow

import com.dradavia.zoopix.android.R
import java.lang.ref.WeakReference
import java.util.TimerTask
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class DelayedVoteTask(val parent: VoteRatingChangeListener, val ceilRate: Double) : TimerTask() {
    override fun run() {
        // Runs on the Timer thread and moves the vote request onto Anko's background executor.
        val vote = VoteAsyncLambda(this)
        // A vote with no answer to read (no network, an error body of another shape) throws out
        // of the task: it is rolled back and told, as a refused one is, so the stars can be set
        // again.
        doAsync({
            parent.post.yourVote = null
            val async = AnkoAsyncContext(WeakReference(this))
            async.uiThread(ShowVoteErrorDialogLambda(parent.context.getString(R.string.error_unexpected), vote, async))
        }, vote)
    }

}
