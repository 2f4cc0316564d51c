/*
 * First step of post deletion, holding the activity, fragment and post that the later steps read
 * through parent.
 */
package com.dradavia.zoopix.android.view.fragment

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import org.jetbrains.anko.doAsync

internal class DeletePostLambda(val context: AppCompatActivity, val fragment: PostDetailFragment, val post: Post) : () -> Unit {
    override fun invoke() {
        fragment.doAsync(
            task = DeletePostAsyncLambda(this)
        )
    }
}
