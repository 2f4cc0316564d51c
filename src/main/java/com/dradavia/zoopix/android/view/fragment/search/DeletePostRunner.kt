/*
 * Starts a post deletion by handing itself to DeletePostBackgroundAction inside Anko's doAsync, so
 * the delete request runs off the main thread with the fragment as the async receiver.
 */
package com.dradavia.zoopix.android.view.fragment.search

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import org.jetbrains.anko.doAsync

internal class DeletePostRunner(val activity: AppCompatActivity, val fragment: ExploreFilterFragment,
                                val post: Post) : () -> Unit {
    override fun invoke() {
        fragment.doAsync { DeletePostBackgroundAction(this@DeletePostRunner).invoke(this) }
    }
}
