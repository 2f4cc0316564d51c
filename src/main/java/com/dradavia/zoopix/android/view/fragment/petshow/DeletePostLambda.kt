/*
 * Starts a post deletion: invoking it runs the delete request on a background thread through
 * Anko's doAsync, with the detail fragment as receiver.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import org.jetbrains.anko.doAsync

internal class DeletePostLambda(
    val context: AppCompatActivity, val parent: PetShowPostDetailFragment,
    val post: Post
) : Function0<Unit> {
    override fun invoke() {
        parent.doAsync(task = DeletePostAsyncLambda(this))
    }

}
