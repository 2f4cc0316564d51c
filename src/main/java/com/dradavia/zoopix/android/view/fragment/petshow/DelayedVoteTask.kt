package com.dradavia.zoopix.android.view.fragment.petshow

import java.util.TimerTask
import org.jetbrains.anko.doAsync

internal class DelayedVoteTask(val parent: VoteRatingChangeListener, val ceilRate: Double) : TimerTask() {
    override fun run() {
        // Runs on the Timer thread and moves the vote request onto Anko's background executor.
        doAsync(task = VoteAsyncLambda(this))
    }

}
