/*
 * Deletes one post as a no-argument callback. invoke() runs the delete request off the main
 * thread, and only a successful response refreshes the fragment's view model and list adapter on
 * the UI thread. A failed response does nothing.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class DeletePostAction(private val context: AppCompatActivity, private val fragment: PetShowFeedFragment, private val post: Post) : () -> Unit {
    override operator fun invoke() {
        fragment.doAsync {
            val response = PetShowRepository.deletePost(context, post.id)
            if (response.isSuccessful) {
                // Paged data is invalidated and the standings are reloaded, because the deleted
                // post may have been in either of them.
                uiThread {
                    fragment.viewModel.invalidateDataSource()
                    fragment.viewModel.loadCurrentStandings()
                    fragment.listViewAdapter?.let {
                        it.notifyDataSetChanged()
                    }
                }
                // This runs on the background thread and is not ordered after the uiThread block.
                AnalyticsUtils.trackCustomEventPostDeleted("petshow")
            }
        }
    }
}
