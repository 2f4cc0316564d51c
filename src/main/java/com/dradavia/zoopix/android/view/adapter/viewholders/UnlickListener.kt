package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Listener that does the unlick network request and updates UI changes back if the request fails.
 */
internal class UnlickListener(
    private val holder: PostViewHolder,
    private val post: Post,
    private val adapter: RecyclerView.Adapter<*>
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The unlick shows before the request so the tap responds at once; passing post as payload
        // allows a partial rebind.
        post.liked = false
        post.licksCount -= 1
        // Rebind the view.
        val position = holder.adapterPosition
        adapter.notifyItemChanged(position, post)

        // The request is blocking, so it runs off the main thread; post and adapter change only
        // back on the UI thread.
        holder.doAsync {
            val response = PostsRepository.unlike(
                holder.itemView.context,
                post.posterPetOwnerId,
                post.posterPetId,
                post.id
            )

            uiThread {
                // A failure restores exactly the two values changed above, then rebinds the
                // position taken at the tap.
                if (!response.isSuccessful) {
                    // Restore the lick on the view.
                    post.liked = true
                    post.licksCount += 1
                    // And rebind back again.
                    adapter.notifyItemChanged(position, post)
                } else {
                    // Only unlicks the server accepted are tracked.
                    AnalyticsUtils.trackCustomEventToDoUnlick(
                        post.posterPetOwnerId,
                        post.posterPetId,
                        post.id,
                        null,
                        false
                    )
                }
            }
        }
    }
}
