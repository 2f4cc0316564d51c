/*
 * Reports a refused or failed vote on the UI thread. It acts only while the screen still has a
 * fragment manager. It posts the post to the view model's LiveData again, so observers redraw the
 * rolled-back vote. Then it shows an error dialog titled validation_error that carries the given
 * message.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import com.dradavia.zoopix.android.R
import org.jetbrains.anko.AnkoAsyncContext

internal class ShowVoteErrorDialogLambda(
    val message: String,
    val parent: VoteAsyncLambda,
    val asyncContext: AnkoAsyncContext<DelayedVoteTask>
) : Function1<DelayedVoteTask, Unit> {
    override fun invoke(asyncContext: DelayedVoteTask) {
        if (this.parent.parent.parent.parent.parent.fragmentManager != null) {
            this.parent.parent.parent.parent.parent.postDetailViewModel.postLiveData.postValue(
                this.parent.parent.parent.post
            )
            this@ShowVoteErrorDialogLambda.parent.parent.parent.parent.parent
                .showErrorDialog(
                    this@ShowVoteErrorDialogLambda.parent.parent.parent.parent.parent.getString(
                        R.string.validation_error
                    ),
                    this.message
                )
        }
    }


}
