/*
 * Starts deleting a post on a background thread through Anko's doAsync on the fragment, handing
 * itself to DeletePostBackgroundTask so the task can read the activity, fragment and post.
 */
package com.dradavia.zoopix.android.view.fragment

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import org.jetbrains.anko.doAsync

/**
 * Deletes the given post in the background.
 */
internal class DeletePostAction (
    internal val context: AppCompatActivity,
    internal val fragment: FeedFollowingFragment,
    internal val post: Post
) : () -> Unit {

    override fun invoke() {
        fragment.doAsync(
            task = DeletePostBackgroundTask(
                action = this
            )
        )
    }

}
